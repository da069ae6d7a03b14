/*
 * Fills the whole canvas with a settable solid color, then lets the inherited text drawing paint
 * on top of it.
 */
package briretor.chat.graphic;

import android.content.Context;
import android.graphics.Canvas;

@SuppressWarnings("WeakerAccess")
public class BackgroundColoredTextDrawable extends TextDrawable {
    private int mColor;

    public BackgroundColoredTextDrawable(Context context) {
        super(context);
    }

    public void setColor(int color) {
        mColor = color;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // The fill is drawn first so that the text lands over it.
        canvas.drawColor(mColor);
        super.draw(canvas);
    }
}
