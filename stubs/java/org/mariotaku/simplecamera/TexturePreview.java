/*
 * Stand-in for simplecamera (not served; the real one drives a device camera): only the members
 * this app calls, over android.hardware.Camera and MediaRecorder.
 */
package org.mariotaku.simplecamera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.View;

import java.io.IOException;

/**
 * A TextureView preview. The camera previews without a target until the texture is there, then
 * restarts into it.
 */
public class TexturePreview extends TextureView implements Preview, TextureView.SurfaceTextureListener {

    private Camera mCamera;

    public TexturePreview(final Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void startPreview(final Camera camera) {
        mCamera = camera;
        if (isAvailable()) {
            setTexture(camera, getSurfaceTexture());
        }
        camera.startPreview();
    }

    @Override
    public void stopPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
        mCamera = null;
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
        if (mCamera == null) return;
        mCamera.stopPreview();
        setTexture(mCamera, surface);
        mCamera.startPreview();
    }

    @Override
    public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(final SurfaceTexture surface) {
    }

    private static void setTexture(final Camera camera, final SurfaceTexture surface) {
        try {
            camera.setPreviewTexture(surface);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
