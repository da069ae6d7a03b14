/*
 * Stand-in for simplecamera (not served; the real one drives a device camera): only the members
 * this app calls, over android.hardware.Camera and MediaRecorder.
 */
package org.mariotaku.simplecamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Opens a camera, shows its preview centred and cropped to fill the view, focuses on touch, takes
 * pictures and records video. Where the host gives a picture no bytes (no sensor), the view makes
 * a small grey JPEG of the picture's shape instead.
 */
public class CameraView extends ViewGroup {

    private final Preview mPreview;
    private Camera mCamera;
    private int mCameraId = -1;
    private CameraListener mListener;
    private String mFlashModeDuringRecording;
    private boolean mAutoFocusing;

    public CameraView(final Context context) {
        this(context, null);
    }

    public CameraView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mPreview = new TexturePreview(context);
        addView(mPreview.getView());
    }

    /**
     * The first back-facing camera, else camera 0.
     */
    public int getDefaultCameraId() {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0, j = Camera.getNumberOfCameras(); i < j; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) return i;
        }
        return 0;
    }

    public void setCameraListener(final CameraListener listener) {
        mListener = listener;
    }

    public void setFlashModeDuringRecording(final String flashMode) {
        mFlashModeDuringRecording = flashMode;
    }

    public Preview getPreview() {
        return mPreview;
    }

    public Camera getOpeningCamera() {
        return mCamera;
    }

    public int getOpeningCameraId() {
        return mCameraId;
    }

    public boolean isCameraAvailable() {
        return mCamera != null;
    }

    public boolean isAutoFocusing() {
        return mAutoFocusing;
    }

    public boolean isAutoFocusSupported() {
        if (mCamera == null) return false;
        final List<String> modes = mCamera.getParameters().getSupportedFocusModes();
        return modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    /**
     * Releases any open camera, then opens this one, lets the listener set its parameters and
     * starts the preview. Errors go to onCameraOpeningError.
     */
    public void openCamera(final int cameraId) {
        releaseCamera();
        Camera camera = null;
        try {
            if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) {
                throw new IllegalArgumentException("No camera " + cameraId);
            }
            camera = Camera.open(cameraId);
            mCameraId = cameraId;
            camera.setDisplayOrientation(getCameraRotation());
            camera.setErrorCallback(new Camera.ErrorCallback() {
                @Override
                public void onError(final int error, final Camera camera) {
                    if (mListener != null) {
                        mListener.onError(error, camera);
                    }
                }
            });
            final Camera.Parameters parameters = camera.getParameters();
            if (mListener != null) {
                mListener.setParameterBeforeStartPreview(camera, parameters);
            }
            camera.setParameters(parameters);
            mPreview.startPreview(camera);
        } catch (Exception e) {
            if (camera != null) {
                camera.release();
            }
            if (mListener != null) {
                mListener.onCameraOpeningError(e);
            }
            return;
        }
        mCamera = camera;
        requestLayout();
        if (mListener != null) {
            mListener.onCameraInitialized(camera);
        }
    }

    public void releaseCamera() {
        if (mCamera == null) return;
        mPreview.stopPreview();
        mCamera.release();
        mCamera = null;
        mAutoFocusing = false;
    }

    /**
     * How far the preview is turned clockwise to show upright on this display.
     */
    public int getCameraRotation() {
        if (mCameraId < 0) return 0;
        final Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + getDisplayRotation()) % 360) % 360;
        }
        return (info.orientation - getDisplayRotation() + 360) % 360;
    }

    /**
     * How far a taken picture is turned clockwise to stand upright.
     */
    public int getPictureRotation() {
        if (mCameraId < 0) return 0;
        final Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation + getDisplayRotation()) % 360;
        }
        return (info.orientation - getDisplayRotation() + 360) % 360;
    }

    /**
     * Focuses on a 200 by 200 area (in the camera's -1000..1000 space) around the touch, where the
     * camera takes focus areas. False when focusing is not possible now.
     */
    public boolean touchFocus(final MotionEvent event, final Camera.AutoFocusCallback callback) {
        if (mAutoFocusing || !isAutoFocusSupported() || getWidth() == 0 || getHeight() == 0) return false;
        final Camera.Parameters parameters = mCamera.getParameters();
        if (parameters.getMaxNumFocusAreas() > 0) {
            // The inverse of the documented camera-to-view matrix: mirror (front), rotate, scale.
            final Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraId, info);
            final Matrix matrix = new Matrix(), inverse = new Matrix();
            matrix.setScale(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? -1 : 1, 1);
            matrix.postRotate(getCameraRotation());
            matrix.postScale(getWidth() / 2000f, getHeight() / 2000f);
            matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
            matrix.invert(inverse);
            final float[] point = {event.getX(), event.getY()};
            inverse.mapPoints(point);
            final int x = Math.round(point[0]), y = Math.round(point[1]);
            final Rect area = new Rect(clamp(x - 100), clamp(y - 100), clamp(x + 100), clamp(y + 100));
            parameters.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            mCamera.setParameters(parameters);
        }
        mAutoFocusing = true;
        mCamera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(final boolean success, final Camera camera) {
                mAutoFocusing = false;
                callback.onAutoFocus(success, camera);
            }
        });
        return true;
    }

    /**
     * Takes a JPEG picture, then starts the preview again, which a capture stops.
     */
    public void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback callback) {
        if (mCamera == null) return;
        mCamera.takePicture(shutter, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(final byte[] data, final Camera camera) {
                callback.onPictureTaken(data != null && data.length > 0 ? data : makePicture(camera), camera);
                if (camera == mCamera) {
                    mPreview.startPreview(camera);
                }
            }
        });
    }

    public VideoRecordConfig newVideoRecordConfig() {
        if (mCamera == null) return null;
        return new VideoRecordConfig();
    }

    /**
     * Recording starts after this returns, so the caller can keep the transaction first; the
     * callback then hears onRecordStarted or onRecordError.
     */
    public VideoRecordTransaction recordVideo(final VideoRecordConfig config, final VideoRecordCallback callback) {
        final VideoRecordTransaction transaction = new VideoRecordTransaction(mCamera, config, callback);
        post(new Runnable() {
            @Override
            public void run() {
                transaction.start();
            }
        });
        return transaction;
    }

    /**
     * The size whose shape the preview keeps, as shown (sides swapped for a turned preview); null
     * to use the camera's preview size.
     */
    protected Point getOverrideMeasureSize(final Camera camera, final Camera.Parameters parameters,
                                           final int width, final int height, final int rotation) {
        return null;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int previewWidth = width, previewHeight = height;
        if (mCamera != null) {
            final Camera.Parameters parameters = mCamera.getParameters();
            final int rotation = getCameraRotation();
            Point size = getOverrideMeasureSize(mCamera, parameters, width, height, rotation);
            if (size == null) {
                final Camera.Size preview = parameters.getPreviewSize();
                size = rotation % 180 != 0 ? new Point(preview.height, preview.width)
                        : new Point(preview.width, preview.height);
            }
            if (size.x > 0 && size.y > 0) {
                final float scale = Math.max((float) width / size.x, (float) height / size.y);
                previewWidth = Math.round(size.x * scale);
                previewHeight = Math.round(size.y * scale);
            }
        }
        mPreview.getView().measure(MeasureSpec.makeMeasureSpec(previewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(previewHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        final View view = mPreview.getView();
        final int left = (r - l - view.getMeasuredWidth()) / 2, top = (b - t - view.getMeasuredHeight()) / 2;
        view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
    }

    private int getDisplayRotation() {
        final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    private static int clamp(final int value) {
        return Math.max(-1000, Math.min(1000, value));
    }

    /**
     * A grey JPEG with the picture size's shape, at most 640 pixels wide.
     */
    private static byte[] makePicture(final Camera camera) {
        final Camera.Size size = camera.getParameters().getPictureSize();
        int width = size != null && size.width > 0 ? size.width : 640;
        int height = size != null && size.height > 0 ? size.height : 480;
        while (width > 640) {
            width /= 2;
            height /= 2;
        }
        final Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, height), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, os);
        bitmap.recycle();
        return os.toByteArray();
    }

    public interface CameraListener {
        void onCameraInitialized(Camera camera);

        void onCameraOpeningError(Exception e);

        void setParameterBeforeStartPreview(Camera camera, Camera.Parameters parameters);

        void onError(int error, Camera camera);
    }

    public interface VideoRecordCallback extends MediaRecorder.OnInfoListener {
        void onRecordStarted();

        void onRecordError(Exception e);

        void onRecordStopped();
    }

    public static class VideoRecordConfig {

        private CamcorderProfile mProfile;
        private int mAudioSource = MediaRecorder.AudioSource.MIC;
        private String mOutputPath;

        public void setProfile(final CamcorderProfile profile) {
            mProfile = profile;
        }

        public void setAudioSource(final int audioSource) {
            mAudioSource = audioSource;
        }

        public void setOutputPath(final String outputPath) {
            mOutputPath = outputPath;
        }

        public String getOutputPath() {
            return mOutputPath;
        }
    }

    /**
     * One recording: pending until started, then recording until stop, which reports
     * onRecordStopped, or onRecordError when the recording failed or never started.
     */
    public class VideoRecordTransaction {

        private final Camera mRecordCamera;
        private final VideoRecordConfig mConfig;
        private final VideoRecordCallback mCallback;
        private MediaRecorder mRecorder;
        private String mFlashModeBefore;
        private boolean mStarted, mStopped;
        private Object mExtra;

        VideoRecordTransaction(final Camera camera, final VideoRecordConfig config, final VideoRecordCallback callback) {
            mRecordCamera = camera;
            mConfig = config;
            mCallback = callback;
        }

        public VideoRecordConfig getConfig() {
            return mConfig;
        }

        public Object getExtra() {
            return mExtra;
        }

        public void setExtra(final Object extra) {
            mExtra = extra;
        }

        public void stop() {
            if (mStopped) return;
            mStopped = true;
            if (!mStarted) {
                mCallback.onRecordError(new IllegalStateException("Stopped before recording started"));
                return;
            }
            RuntimeException error = null;
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                error = e;
            }
            finish();
            if (error != null) {
                mCallback.onRecordError(error);
            } else {
                mCallback.onRecordStopped();
            }
        }

        void start() {
            if (mStopped) return;
            try {
                if (mRecordCamera == null || mRecordCamera != mCamera) {
                    throw new IllegalStateException("Camera not open");
                }
                final Camera.Parameters parameters = mRecordCamera.getParameters();
                final List<String> flashModes = parameters.getSupportedFlashModes();
                if (mFlashModeDuringRecording != null && flashModes != null
                        && flashModes.contains(mFlashModeDuringRecording)) {
                    mFlashModeBefore = parameters.getFlashMode();
                    parameters.setFlashMode(mFlashModeDuringRecording);
                    mRecordCamera.setParameters(parameters);
                }
                mRecordCamera.unlock();
                mRecorder = new MediaRecorder();
                mRecorder.setCamera(mRecordCamera);
                mRecorder.setAudioSource(mConfig.mAudioSource);
                mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                mRecorder.setProfile(mConfig.mProfile);
                mRecorder.setOutputFile(mConfig.mOutputPath);
                mRecorder.setOrientationHint(getPictureRotation());
                mRecorder.setOnInfoListener(mCallback);
                mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                    @Override
                    public void onError(final MediaRecorder mr, final int what, final int extra) {
                        if (mListener != null) {
                            mListener.onError(what, mRecordCamera);
                        }
                    }
                });
                mRecorder.prepare();
                mRecorder.start();
            } catch (Exception e) {
                mStopped = true;
                finish();
                mCallback.onRecordError(e);
                return;
            }
            mStarted = true;
            mCallback.onRecordStarted();
        }

        /**
         * Frees the recorder and gives the camera back its lock and flash mode.
         */
        private void finish() {
            if (mRecorder != null) {
                mRecorder.release();
                mRecorder = null;
            }
            if (mRecordCamera == null || mRecordCamera != mCamera) return;
            try {
                mRecordCamera.reconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (mFlashModeBefore != null) {
                final Camera.Parameters parameters = mRecordCamera.getParameters();
                parameters.setFlashMode(mFlashModeBefore);
                mRecordCamera.setParameters(parameters);
            }
        }
    }
}
