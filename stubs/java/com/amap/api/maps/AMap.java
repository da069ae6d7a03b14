/*
 * Stand-in for the AMap 3D map SDK (the served one needs native libraries that cannot load here):
 * only the members this app calls.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the markers, lines and camera it is given, and maps between them and the view's pixels
 * in Web Mercator: at zoom z the world is 256 * 2^z pixels wide.
 */
public class AMap {

    private static final float MIN_ZOOM = 3, MAX_ZOOM = 19;

    private final MapView mView;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<MarkerOptions> mMarkers = new ArrayList<>();
    private final List<PolylineOptions> mPolylines = new ArrayList<>();
    private LatLng mTarget = new LatLng(0, 0);
    private float mZoom = 10;
    private OnMapClickListener mOnMapClickListener;

    AMap(final MapView view) {
        mView = view;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnMapClickListener(final OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void addMarker(final MarkerOptions options) {
        mMarkers.add(options);
        mView.invalidate();
    }

    public void addPolyline(final PolylineOptions options) {
        mPolylines.add(options);
        mView.invalidate();
    }

    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
        mView.invalidate();
    }

    /**
     * Bounds are fitted to the view less the padding on each side; before the view has a size
     * only the centre moves.
     */
    public void moveCamera(final CameraUpdate update) {
        if (update.mBounds == null) {
            mTarget = update.mTarget;
            mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.mZoom));
        } else {
            final LatLngBounds b = update.mBounds;
            final double x1 = worldX(b.southwest.longitude, 0), x2 = worldX(b.northeast.longitude, 0);
            final double y1 = worldY(b.southwest.latitude, 0), y2 = worldY(b.northeast.latitude, 0);
            mTarget = new LatLng(latitude((y1 + y2) / 2, 0), longitude((x1 + x2) / 2, 0));
            final int w = mView.getWidth() - 2 * update.mPadding, h = mView.getHeight() - 2 * update.mPadding;
            if (w > 0 && h > 0) {
                final double scale = Math.min(w / Math.max(1e-9, Math.abs(x2 - x1)),
                        h / Math.max(1e-9, Math.abs(y2 - y1)));
                mZoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.log(scale) / Math.log(2)));
            }
        }
        mView.invalidate();
    }

    /**
     * Moves at once, then reports the move finished.
     */
    public void animateCamera(final CameraUpdate update, final long duration, final CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    List<MarkerOptions> getMarkers() {
        return mMarkers;
    }

    List<PolylineOptions> getPolylines() {
        return mPolylines;
    }

    /**
     * Screen x and y (in the view) of a position.
     */
    float[] toScreen(final LatLng latLng) {
        return new float[]{
                (float) (worldX(latLng.longitude, mZoom) - worldX(mTarget.longitude, mZoom)) + mView.getWidth() / 2f,
                (float) (worldY(latLng.latitude, mZoom) - worldY(mTarget.latitude, mZoom)) + mView.getHeight() / 2f};
    }

    LatLng fromScreen(final float x, final float y) {
        final double wx = worldX(mTarget.longitude, mZoom) + x - mView.getWidth() / 2f;
        final double wy = worldY(mTarget.latitude, mZoom) + y - mView.getHeight() / 2f;
        return new LatLng(latitude(wy, mZoom), longitude(wx, mZoom));
    }

    void onClick(final float x, final float y) {
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(fromScreen(x, y));
        }
    }

    /**
     * A drag by dx, dy pixels moves the centre the other way.
     */
    void scrollBy(final float dx, final float dy) {
        mTarget = fromScreen(mView.getWidth() / 2f + dx, mView.getHeight() / 2f + dy);
        mView.invalidate();
    }

    LatLng getTarget() {
        return mTarget;
    }

    float getZoom() {
        return mZoom;
    }

    private static double worldSize(final float zoom) {
        return 256 * Math.pow(2, zoom);
    }

    private static double worldX(final double longitude, final float zoom) {
        return (longitude + 180) / 360 * worldSize(zoom);
    }

    private static double worldY(final double latitude, final float zoom) {
        final double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize(zoom);
    }

    private static double longitude(final double x, final float zoom) {
        return x / worldSize(zoom) * 360 - 180;
    }

    private static double latitude(final double y, final float zoom) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize(zoom)))));
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
