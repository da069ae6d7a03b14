/*
 * Draws a filled circle in the badge colour behind the text, then lets TextView draw the centred
 * text on top. onMeasure first lets TextView measure the text, then widens the shorter side.
 */
package briretor.chat.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import briretor.chat.R;

/**
 * A count badge: its text centred on a round background. The view is kept square, as large as
 * the longer side of its text.
 */
public class BadgeView extends TextView {

    private final Paint mPaint;

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(getResources().getColor(R.color.bg_color_badge));
        setGravity(Gravity.CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: text measured 40 by 24 gives 40 by 40, so the circle in onDraw spans the full
        // text width.
        final int size = Math.max(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mPaint);
        // Drawn after the circle so the text lands on top of it.
        super.onDraw(canvas);
    }
}
