/*
 * Stand-in for the AMap 3D map SDK (the served one needs native libraries that cannot load here):
 * only the members this app calls.
 */
package com.amap.api.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A line through points.
 */
public class PolylineOptions {

    private final List<LatLng> mPoints = new ArrayList<>();
    private int mColor = Color.BLACK;
    private boolean mGeodesic;

    public PolylineOptions add(final LatLng... points) {
        Collections.addAll(mPoints, points);
        return this;
    }

    public PolylineOptions color(final int color) {
        mColor = color;
        return this;
    }

    public PolylineOptions geodesic(final boolean geodesic) {
        mGeodesic = geodesic;
        return this;
    }
}
