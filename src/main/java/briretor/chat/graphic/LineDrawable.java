/*
 * Strokes one horizontal line with a single Paint that holds its colour, width, alpha and filter,
 * and each setter asks for a redraw. The intrinsic height equals the stroke width, so a layout
 * sizes the drawable to the line.
 */
package briretor.chat.graphic;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A horizontal line across the full width, through the vertical centre of the bounds.
 */
public class LineDrawable extends Drawable {

    private final Paint mPaint;

    public LineDrawable() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidateSelf();
    }

    public void setStrokeWidth(int width) {
        mPaint.setStrokeWidth(width);
        invalidateSelf();
    }

    @Override
    public int getIntrinsicHeight() {
        // Rounded stroke width, e.g. 1.5 gives 2; no intrinsic width is set, so the width comes
        // from the bounds.
        return Math.round(mPaint.getStrokeWidth());
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        // Half the stroke lies above the centre and half below, so bounds 0 to 4 high with width 4
        // put the centre at 2 and fill them exactly.
        canvas.drawLine(bounds.left, bounds.exactCenterY(), bounds.right, bounds.exactCenterY(), mPaint);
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
        // Translucent, since everything off the line stays transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
