/*
 * Stand-in for the AMap 3D map SDK (the served one needs native libraries that cannot load here):
 * only the members this app calls.
 */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;

import java.util.List;

/**
 * A plain view for the map: it draws the lines and marker images it is given over a flat
 * background while resumed, reports taps as map clicks, and pans on drags when gestures are on.
 * The camera is kept across a saved state.
 */
public class MapView extends FrameLayout {

    private final AMap mMap = new AMap(this);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector mGestureDetector;
    private boolean mResumed;

    public MapView(final Context context) {
        this(context, null);
    }

    public MapView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        mPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(final MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(final MotionEvent e) {
                mMap.onClick(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float dx, final float dy) {
                if (!mMap.getUiSettings().isGesturesEnabled()) return false;
                mMap.scrollBy(dx, dy);
                return true;
            }
        });
    }

    public AMap getMap() {
        return mMap;
    }

    public void onCreate(final Bundle savedInstanceState) {
        if (savedInstanceState == null || !savedInstanceState.containsKey("amap_zoom")) return;
        final LatLng target = new LatLng(savedInstanceState.getDouble("amap_latitude"),
                savedInstanceState.getDouble("amap_longitude"));
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, savedInstanceState.getFloat("amap_zoom")));
    }

    public void onResume() {
        mResumed = true;
        invalidate();
    }

    public void onPause() {
        mResumed = false;
    }

    public void onSaveInstanceState(final Bundle outState) {
        outState.putDouble("amap_latitude", mMap.getTarget().latitude);
        outState.putDouble("amap_longitude", mMap.getTarget().longitude);
        outState.putFloat("amap_zoom", mMap.getZoom());
    }

    public void onDestroy() {
        mMap.clear();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        canvas.drawColor(Color.rgb(0xf2, 0xef, 0xe9));
        if (!mResumed) return;
        for (final PolylineOptions line : mMap.getPolylines()) {
            mPaint.setColor(line.getColor());
            final List<LatLng> points = line.getPoints();
            for (int i = 1; i < points.size(); i++) {
                final float[] from = mMap.toScreen(points.get(i - 1)), to = mMap.toScreen(points.get(i));
                canvas.drawLine(from[0], from[1], to[0], to[1], mPaint);
            }
        }
        for (final MarkerOptions marker : mMap.getMarkers()) {
            final Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
            if (marker.getPosition() == null || icon == null) continue;
            final float[] p = mMap.toScreen(marker.getPosition());
            canvas.drawBitmap(icon, p[0] - icon.getWidth() * marker.getAnchorU(),
                    p[1] - icon.getHeight() * marker.getAnchorV(), null);
        }
    }
}
