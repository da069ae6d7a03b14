package briretor.chat.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import briretor.chat.util.MathUtils;

/**
 * Draws a dark gradient over its children, lighter at the top, whose opacity follows the shader
 * alpha: 0 shows the children as they are, 1 dims them fully.
 */
public class ShaderFrameLayout extends FrameLayout {

    private static final int COLOR_TOP = 0x80000000;
    private static final int COLOR_BOTTOM = 0xFF000000;

    private final Paint mPaint;
    private float mShaderAlpha;

    public ShaderFrameLayout(Context context) {
        this(context, null);
    }

    public ShaderFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShaderFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint = new Paint();
    }

    public void setShaderAlpha(float alpha) {
        mShaderAlpha = MathUtils.clamp(alpha, 0, 1);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mPaint.setShader(new LinearGradient(0, 0, 0, h, COLOR_TOP, COLOR_BOTTOM, Shader.TileMode.CLAMP));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mShaderAlpha <= 0) return;
        // The paint alpha scales the whole gradient: 0.5 gives 128.
        mPaint.setAlpha(Math.round(255 * mShaderAlpha));
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
    }
}
