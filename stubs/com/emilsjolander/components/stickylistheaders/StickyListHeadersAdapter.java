/*
 * Small working replacement for the StickyListHeaders 1.x adapter interface (the served 2.x
 * library has another package and a FrameLayout view): a ListAdapter that also gives each
 * position's section header.
 */
package com.emilsjolander.components.stickylistheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyListHeadersAdapter extends ListAdapter {

    /** The header view of the section the position belongs to. */
    View getHeaderView(int position, View convertView, ViewGroup parent);

    /** Rows with the same id next to each other form one section. */
    long getHeaderId(int position);
}
