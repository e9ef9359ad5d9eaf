/*
 * Small working replacement for the StickyListHeaders 1.x list view (the served 2.x library has
 * another package and is a FrameLayout). It is a ListView: each section's header view stands
 * above the section's first row (the adapter is wrapped so that every row carries its header
 * where the header id changes; item count, ids and positions stay the caller's), and the header
 * of the section at the top is drawn pinned there while scrolling.
 */
package com.emilsjolander.components.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class StickyListHeadersListView extends ListView {

    private StickyListHeadersAdapter mStickyAdapter;
    private View mPinnedHeader;
    private long mPinnedHeaderId;
    private boolean mPinnedHeaderValid;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mPinnedHeaderValid = false;
        }

        @Override
        public void onInvalidated() {
            mPinnedHeaderValid = false;
        }
    };

    public StickyListHeadersListView(Context context) {
        super(context);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (adapter != null && !(adapter instanceof StickyListHeadersAdapter)) {
            throw new IllegalArgumentException("Adapter must implement StickyListHeadersAdapter");
        }
        if (mStickyAdapter != null) {
            mStickyAdapter.unregisterDataSetObserver(mObserver);
        }
        mStickyAdapter = (StickyListHeadersAdapter) adapter;
        mPinnedHeader = null;
        mPinnedHeaderValid = false;
        if (mStickyAdapter != null) {
            mStickyAdapter.registerDataSetObserver(mObserver);
        }
        super.setAdapter(mStickyAdapter == null ? null : new SectionAdapter(mStickyAdapter));
    }

    private boolean isSectionStart(int position) {
        return position == 0 || mStickyAdapter.getHeaderId(position) != mStickyAdapter.getHeaderId(position - 1);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mStickyAdapter == null || getChildCount() == 0) {
            return;
        }
        // Only while a row of the adapter (not a header or footer view) is at the top.
        int first = getFirstVisiblePosition() - getHeaderViewsCount();
        if (first < 0 || first >= mStickyAdapter.getCount()) {
            return;
        }
        long headerId = mStickyAdapter.getHeaderId(first);
        if (!mPinnedHeaderValid || headerId != mPinnedHeaderId) {
            mPinnedHeader = mStickyAdapter.getHeaderView(first, mPinnedHeader, this);
            mPinnedHeaderId = headerId;
            mPinnedHeaderValid = true;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        ViewGroup.LayoutParams params = mPinnedHeader.getLayoutParams();
        int heightSpec = params != null && params.height > 0
                ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mPinnedHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        mPinnedHeader.layout(0, 0, width, mPinnedHeader.getMeasuredHeight());

        // The next section's first row pushes the pinned header up as it reaches it.
        int top = getPaddingTop();
        for (int i = 1; i < getChildCount() && first + i < mStickyAdapter.getCount(); i++) {
            if (isSectionStart(first + i)) {
                int nextTop = getChildAt(i).getTop();
                if (nextTop < top + mPinnedHeader.getHeight()) {
                    top = nextTop - mPinnedHeader.getHeight();
                }
                break;
            }
        }

        canvas.save();
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        canvas.translate(getPaddingLeft(), top);
        mPinnedHeader.draw(canvas);
        canvas.restore();
    }

    /** The caller's adapter, each row wrapped together with its section header where one starts. */
    private class SectionAdapter implements ListAdapter {

        private final StickyListHeadersAdapter mAdapter;

        SectionAdapter(StickyListHeadersAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SectionRow row = convertView instanceof SectionRow ? (SectionRow) convertView : new SectionRow(getContext());
            row.setItem(mAdapter.getView(position, row.mItem, parent));
            if (isSectionStart(position)) {
                row.setHeader(mAdapter.getHeaderView(position, row.mHeader, parent));
            } else if (row.mHeader != null) {
                row.mHeader.setVisibility(View.GONE);
            }
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }

    /** One list row: the section header (shown only at a section start) above the caller's row. */
    private static class SectionRow extends LinearLayout {

        View mHeader;
        View mItem;

        SectionRow(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        void setItem(View item) {
            if (item != mItem) {
                if (mItem != null) {
                    removeView(mItem);
                }
                detach(item);
                addView(item);
                mItem = item;
            }
        }

        void setHeader(View header) {
            if (header != mHeader) {
                if (mHeader != null) {
                    removeView(mHeader);
                }
                detach(header);
                addView(header, 0);
                // A tap on a header is not a tap on the row below it.
                header.setClickable(true);
                mHeader = header;
            }
            header.setVisibility(View.VISIBLE);
        }

        private static void detach(View view) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
    }
}
