package briretor.chat.graphic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * One line of text, centred in the bounds. The intrinsic size is the measured text box, so the
 * drawable can stand in for an image, as the action bar logo does.
 */
public class TextDrawable extends Drawable {

    private final Context mContext;
    private final Paint mPaint;
    private final Rect mTextBounds;
    private CharSequence mText = "";

    public TextDrawable(Context context) {
        mContext = context;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextBounds = new Rect();
    }

    public void setText(CharSequence text) {
        mText = text != null ? text : "";
        updateTextBounds();
    }

    public void setTextColor(int color) {
        mPaint.setColor(color);
        invalidateSelf();
    }

    public void setTextSize(int unit, float size) {
        mPaint.setTextSize(TypedValue.applyDimension(unit, size, mContext.getResources().getDisplayMetrics()));
        updateTextBounds();
    }

    public void setTypeface(Typeface typeface) {
        mPaint.setTypeface(typeface);
        updateTextBounds();
    }

    @Override
    public int getIntrinsicWidth() {
        return mTextBounds.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return mTextBounds.height();
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        // As in LetterAvatarDrawable, the measured box centre is subtracted so the glyphs
        // themselves are centred, not the drawing origin.
        canvas.drawText(mText, 0, mText.length(), bounds.centerX() - mTextBounds.centerX(),
                bounds.centerY() - mTextBounds.centerY(), mPaint);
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

    private void updateTextBounds() {
        final String text = mText.toString();
        mPaint.getTextBounds(text, 0, text.length(), mTextBounds);
        invalidateSelf();
    }
}
