/*
 * Stand-in for the AMap 3D map SDK (the served one needs native libraries that cannot load here):
 * only the members this app calls.
 */
package com.amap.api.maps.model;

import android.graphics.Bitmap;

/**
 * An image for a marker.
 */
public class BitmapDescriptor {

    private final Bitmap mBitmap;

    BitmapDescriptor(final Bitmap bitmap) {
        mBitmap = bitmap;
    }
}
