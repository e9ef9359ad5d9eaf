/*
 * Stand-in for a Google Maps marker (no maps service here): the map stand-in shows it as a
 * label; remove() takes the label off the map.
 */
package com.google.android.gms.maps.model;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public final class Marker {

    private final String mId;
    private final View mLabel;

    /** Made by GoogleMap.addMarker only. */
    public Marker(String id, View label) {
        mId = id;
        mLabel = label;
    }

    public String getId() {
        return mId;
    }

    public void remove() {
        ViewParent parent = mLabel.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(mLabel);
        }
    }
}
