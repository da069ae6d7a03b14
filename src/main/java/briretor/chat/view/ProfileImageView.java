/*
 * The oval path is rebuilt only when the size changes, from the size and padding at that moment,
 * and onDraw clips to it around ImageView's own drawing.
 */
package briretor.chat.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An avatar: the image is clipped to the oval inside the padding.
 */
public class ProfileImageView extends ImageView {

    private final Path mClipPath = new Path();

    public ProfileImageView(Context context) {
        this(context, null);
    }

    public ProfileImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProfileImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mClipPath.reset();
        // Example: a 100 by 100 view with 8 px padding on each side gives a circle from 8 to 92 on
        // each axis.
        mClipPath.addOval(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom(),
                Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int saveCount = canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        // Restoring the saved state keeps the clip from reaching anything drawn after this.
        canvas.restoreToCount(saveCount);
    }
}
