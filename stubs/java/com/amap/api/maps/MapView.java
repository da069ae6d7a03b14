/*
 * Stand-in for the AMap 3D map SDK (the served one needs native libraries that cannot load here):
 * only the members this app calls.
 */
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A plain view for the map: a flat background; it holds the map's state and reports taps as map
 * clicks.
 */
public class MapView extends FrameLayout {

    private final AMap mMap = new AMap();

    public MapView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFF2EFE9);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                mMap.onClick();
            }
        });
    }

    public AMap getMap() {
        return mMap;
    }

    public void onCreate(final Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(final Bundle outState) {
    }

    public void onDestroy() {
    }
}
