/*
 * Stand-in for the AMap 3D map SDK (the served one needs native libraries that cannot load here):
 * only the members this app calls.
 */
package com.amap.api.maps;

/**
 * The map's switches. The stand-in draws no logo, zoom controls or compass; gestures pan the map.
 */
public class UiSettings {

    private int mLogoPosition;
    private boolean mZoomControlsEnabled = true, mCompassEnabled, mGesturesEnabled = true;

    public void setLogoPosition(final int position) {
        mLogoPosition = position;
    }

    public void setZoomControlsEnabled(final boolean enabled) {
        mZoomControlsEnabled = enabled;
    }

    public void setCompassEnabled(final boolean enabled) {
        mCompassEnabled = enabled;
    }

    public void setAllGesturesEnabled(final boolean enabled) {
        mGesturesEnabled = enabled;
    }

    boolean isGesturesEnabled() {
        return mGesturesEnabled;
    }
}
