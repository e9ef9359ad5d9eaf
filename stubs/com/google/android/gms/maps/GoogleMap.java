/*
 * Stand-in for the Google Maps GoogleMap (no maps renderer here). Each added marker is shown as a
 * label with its title in the MapView; tapping a label calls the info-window listener with that
 * marker. The camera only keeps the last position it was moved to.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private final ViewGroup mLabels;
    private int mMapType = MAP_TYPE_NORMAL;
    private int mNextMarkerId;
    private CameraPosition mCameraPosition;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;

    GoogleMap(ViewGroup labels) {
        mLabels = labels;
    }

    public void clear() {
        mLabels.removeAllViews();
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public void animateCamera(CameraUpdate update) {
        mCameraPosition = update.mPosition;
    }

    /** Where the last animateCamera left the camera (null before the first move). */
    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public Marker addMarker(MarkerOptions options) {
        TextView label = new TextView(mLabels.getContext());
        int padding = (int) (8 * mLabels.getResources().getDisplayMetrics().density);
        label.setPadding(padding, padding, padding, padding);
        label.setTextColor(Color.BLACK);
        label.setText(options.getTitle());
        final Marker marker = new Marker("m" + mNextMarkerId++, label);
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnInfoWindowClickListener != null) {
                    mOnInfoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        mLabels.addView(label);
        return marker;
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }
}
