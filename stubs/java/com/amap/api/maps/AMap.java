/*
 * Stand-in for the AMap 3D map SDK (the served one needs native libraries that cannot load here):
 * only the members this app calls.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the markers, lines and camera it is given; draws nothing.
 */
public class AMap {

    private final UiSettings mUiSettings = new UiSettings();
    private final List<MarkerOptions> mMarkers = new ArrayList<>();
    private final List<PolylineOptions> mPolylines = new ArrayList<>();
    private CameraUpdate mCamera = CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 10);
    private OnMapClickListener mOnMapClickListener;

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnMapClickListener(final OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void addMarker(final MarkerOptions options) {
        mMarkers.add(options);
    }

    public void addPolyline(final PolylineOptions options) {
        mPolylines.add(options);
    }

    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
    }

    public void moveCamera(final CameraUpdate update) {
        mCamera = update;
    }

    /**
     * Moves at once.
     */
    public void animateCamera(final CameraUpdate update, final long duration, final CancelableCallback callback) {
        moveCamera(update);
    }

    /**
     * A tap on the map, reported at the camera's target when it has one.
     */
    void onClick() {
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(mCamera.mTarget);
        }
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface CancelableCallback {
    }
}
