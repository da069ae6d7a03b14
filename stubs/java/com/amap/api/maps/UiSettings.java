/*
 * Stand-in for the AMap 3D map SDK (the served one needs native libraries that cannot load here):
 * only the members this app calls.
 */
package com.amap.api.maps;

/**
 * The map's switches. The stand-in draws no logo, zoom controls or compass and takes no gestures.
 */
public class UiSettings {

    public void setLogoPosition(final int position) {
    }

    public void setZoomControlsEnabled(final boolean enabled) {
    }

    public void setCompassEnabled(final boolean enabled) {
    }

    public void setAllGesturesEnabled(final boolean enabled) {
    }
}
