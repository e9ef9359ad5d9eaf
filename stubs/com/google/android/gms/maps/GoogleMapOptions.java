/*
 * Stand-in for the Google Maps GoogleMapOptions (no maps service here): keeps the options set.
 */
package com.google.android.gms.maps;

public final class GoogleMapOptions {

    private boolean mZOrderOnTop;

    public GoogleMapOptions zOrderOnTop(boolean zOrderOnTop) {
        mZOrderOnTop = zOrderOnTop;
        return this;
    }
}
