/*
 * Draws a white string centered over a solid color fill and sizes the text to half the drawable's
 * width. Each bounds change recomputes the text size and the text's measured box, and draw then
 * uses that box to center the string.
 */
package briretor.chat.graphic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;

public class LetterAvatarDrawable extends ColorDrawable {

    private final Paint mPaint;
    private final Rect mBounds;
    private final String mText;
    private final Rect mTextBounds;

    public LetterAvatarDrawable(Context context, int color, @NonNull String text) {
        super(color);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        mPaint.setColor(Color.WHITE);
        mBounds = new Rect();
        mTextBounds = new Rect();
        mText = text;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mBounds.set(bounds);
        // Text size is half the width in whole pixels: 96 px wide gives 48 px text, and 97 px wide
        // also gives 48.
        mPaint.setTextSize(bounds.width() / 2);
        mPaint.getTextBounds(mText, 0, mText.length(), mTextBounds);
    }


    @Override
    public int getIntrinsicWidth() {
        // Reports -1, meaning no intrinsic size, until non-empty bounds have been set.
        return mBounds.isEmpty() ? -1 : mBounds.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBounds.isEmpty() ? -1 : mBounds.height();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Subtracting the text box's center from the bounds' center centers the glyphs both ways,
        // because the box is measured relative to the drawing origin on the baseline.
        canvas.drawText(mText, mBounds.centerX() - mTextBounds.centerX(),
            mBounds.centerY() - mTextBounds.centerY(), mPaint);
    }
}
