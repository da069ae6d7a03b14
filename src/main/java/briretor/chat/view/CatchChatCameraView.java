/*
 * Camera preview that prefers the front camera, sizes itself to a video recording profile, and can
 * flash white as a shutter effect. The flash is a factor from 0 to 1, drawn as a translucent white
 * layer over the children in dispatchDraw. playShutterAnimation animates it through the WHITE
 * property, whose setter stores the value and invalidates the view so each animation frame
 * redraws.
 */
package briretor.chat.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Property;
import android.view.animation.DecelerateInterpolator;

import briretor.chat.R;

import org.mariotaku.simplecamera.CameraUtils;
import org.mariotaku.simplecamera.CameraView;

public class CatchChatCameraView extends CameraView {

    /**
     * Animator property that routes ObjectAnimator through getWhiteFactor and setWhiteFactor
     * directly; its name is null, so it is not looked up by reflection.
     */
    private static final Property<CatchChatCameraView, Float> WHITE
            = new Property<CatchChatCameraView, Float>(float.class, null) {
        @Override
        public void set(final CatchChatCameraView object, final Float value) {
            object.setWhiteFactor(value);
        }

        @Override
        public Float get(final CatchChatCameraView object) {
            return object.getWhiteFactor();
        }
    };
    /**
     * Opacity of the white overlay, 0 for none; drawn as alpha = factor × 255, so 0.875 gives 223.
     */
    private float mWhiteFactor;

    public CatchChatCameraView(final Context context) {
        super(context);
    }

    public CatchChatCameraView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CatchChatCameraView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public int getDefaultCameraId() {
        // Returns the index of the first front-facing camera; with no front camera, or no cameras
        // at all, it defers to the parent's choice.
        final Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0, j = Camera.getNumberOfCameras(); i < j; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) return i;
        }
        return super.getDefaultCameraId();
    }

    @Override
    protected Point getOverrideMeasureSize(final Camera camera, final Camera.Parameters parameters, final int width,
                                           final int height, int rotation) {
        final Resources res = getResources();
        // The configured video size is the target passed to getBestVideoProfile and also the size
        // used when no profile is found.
        final int pWidth = res.getInteger(R.integer.camera_video_width);
        final int pHeight = res.getInteger(R.integer.camera_video_height);
        final CamcorderProfile profile = CameraUtils.getBestVideoProfile(getOpeningCameraId(), pWidth, pHeight, rotation);
        if (profile == null)
            return new Point(pWidth, pHeight);
        // At 90 or 270 degrees the frame is rotated relative to the profile, so width and height
        // swap; e.g. a 640×480 profile at rotation 90 yields 480×640.
        final boolean swap = rotation % 180 != 0;
        return swap ? new Point(profile.videoFrameHeight, profile.videoFrameWidth) :
                new Point(profile.videoFrameWidth, profile.videoFrameHeight);
    }

    @Override
    public void invalidate(final int l, final int t, final int r, final int b) {
        super.invalidate(l, t, r, b);
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    @Override
    protected void dispatchDraw(@NonNull final Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so the white layer covers the preview.
        canvas.drawColor(Color.argb((int) (mWhiteFactor * 255), 255, 255, 255));
    }

    public void playShutterAnimation() {
        // Goes 0 → 0.875 → 0 over 400 ms, with the decelerate interpolator easing the animation.
        final ObjectAnimator alpha = ObjectAnimator.ofFloat(this, WHITE, 0f, 0.875f, 0f);
        alpha.setInterpolator(new DecelerateInterpolator());
        alpha.setDuration(400L);
        alpha.start();
    }

    public float getWhiteFactor() {
        return mWhiteFactor;
    }

    public void setWhiteFactor(float whiteFactor) {
        this.mWhiteFactor = whiteFactor;
        invalidate();
    }
}
