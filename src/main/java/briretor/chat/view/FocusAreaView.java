/*
 * The animator moves mScale over 300 ms and redraws on each step, so onDraw scales the 36 dp ring,
 * drawn with a 2 dp white stroke, around the stored point. mFocusing gates drawing: startFocus
 * sets it and shows the view at full alpha, while endFocus fades the whole view and clears the
 * flag only when the fade ends.
 */
package briretor.chat.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

/**
 * Tap-to-focus ring: startFocus draws a ring at the touch point that shrinks into place, and
 * endFocus fades it out.
 */
public class FocusAreaView extends View {

    private static final long DURATION = 300L;

    private final Paint mPaint;
    private final float mRadius;
    private final ValueAnimator mScaleAnimator;

    private float mFocusX, mFocusY;
    /**
     * Read only by onDraw; written on each animator step.
     */
    private float mScale;
    private boolean mFocusing;

    public FocusAreaView(Context context) {
        this(context, null);
    }

    public FocusAreaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FocusAreaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        mRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, dm);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm));
        mPaint.setColor(Color.WHITE);
        // The ring starts at 1.5 times its size and settles at its size.
        mScaleAnimator = ValueAnimator.ofFloat(1.5f, 1f);
        mScaleAnimator.setDuration(DURATION);
        mScaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mScale = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
    }

    public void startFocus(float x, float y) {
        mFocusX = x;
        mFocusY = y;
        mFocusing = true;
        // Stops any fade from an earlier endFocus, so its end action cannot hide the new ring.
        animate().cancel();
        // Undoes a fade that was cut short.
        setAlpha(1f);
        mScaleAnimator.start();
    }

    public void endFocus() {
        // No fade when no ring is showing.
        if (!mFocusing) return;
        animate().alpha(0f).setDuration(DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                mFocusing = false;
                invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mFocusing) return;
        // In pixels: at scale 1.5 the 36 dp radius becomes 54 dp, and at scale 1 it is 36 dp.
        canvas.drawCircle(mFocusX, mFocusY, mRadius * mScale, mPaint);
    }
}
