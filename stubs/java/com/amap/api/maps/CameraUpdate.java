/*
 * Stand-in for the AMap 3D map SDK (the served one needs native libraries that cannot load here):
 * only the members this app calls.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

/**
 * A camera move: to a target at a zoom, or to fit bounds with padding in pixels.
 */
public class CameraUpdate {

    final LatLng mTarget;
    final float mZoom;
    final LatLngBounds mBounds;
    final int mPadding;

    CameraUpdate(final LatLng target, final float zoom, final LatLngBounds bounds, final int padding) {
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
        mPadding = padding;
    }
}
