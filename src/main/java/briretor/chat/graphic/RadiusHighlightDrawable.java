/*
 * Paints a circle only while pressed: isStateful makes the view pass its drawable state in,
 * onStateChange records whether state_pressed is among it, and draw reads that flag. Redraws are
 * requested only when the flag actually flips.
 */
package briretor.chat.graphic;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A button background that is empty at rest and shows a round translucent highlight, as large as
 * the shorter side, while the view is pressed.
 */
public class RadiusHighlightDrawable extends Drawable {

    /**
     * ARGB white with alpha 0x4D out of 0xFF, roughly 30% opaque.
     */
    private static final int HIGHLIGHT_COLOR = 0x4DFFFFFF;

    private final Paint mPaint;
    /**
     * Pressed state seen at the last state change; false until the first one.
     */
    private boolean mPressed;

    public RadiusHighlightDrawable() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(HIGHLIGHT_COLOR);
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean pressed = false;
        for (int s : state) {
            if (s == android.R.attr.state_pressed) {
                pressed = true;
                break;
            }
        }
        // Returning false tells the view nothing changed, e.g. a focus change while still
        // unpressed.
        if (pressed == mPressed) return false;
        mPressed = pressed;
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        if (!mPressed) return;
        final Rect bounds = getBounds();
        // Half the shorter side, so the circle touches the nearer edges: bounds 100 by 60 give
        // radius 30 centred at (50, 30).
        final float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
