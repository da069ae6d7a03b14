/*
 * Stand-in for supertooltips (the served 3.0.0 lacks removeAllToolTips): only the members this app
 * calls.
 */
package com.nhaarman.supertooltips;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A rounded bubble with the tooltip's text and a small pointer toward its anchor. A tap tells the
 * listener, then removes the bubble.
 */
@SuppressLint("ViewConstructor")
public class ToolTipView extends TextView implements View.OnClickListener {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPointer = new Path();
    private final RectF mBubble = new RectF();
    private final int mPointerSize, mRadius;
    private float mPointerX;
    private boolean mPointerUp = true;
    private OnToolTipViewClickedListener mListener;

    ToolTipView(final Context context, final ToolTip toolTip) {
        super(context);
        final float density = getResources().getDisplayMetrics().density;
        mPointerSize = Math.round(8 * density);
        mRadius = Math.round(4 * density);
        final int padding = Math.round(12 * density);
        setPadding(padding, padding + mPointerSize, padding, padding + mPointerSize);
        setText(toolTip.mText);
        setTextColor(toolTip.mTextColor);
        if (toolTip.mTypeface != null) {
            setTypeface(toolTip.mTypeface);
        }
        mPaint.setColor(toolTip.mColor);
        if (toolTip.mShadow) {
            mPaint.setShadowLayer(2 * density, 0, density, Color.argb(96, 0, 0, 0));
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        setOnClickListener(this);
    }

    public void setOnToolTipViewClickedListener(final OnToolTipViewClickedListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(final View v) {
        // The listener comes first, while this view is still attached and can post.
        if (mListener != null) {
            mListener.onToolTipViewClicked(this);
        }
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /**
     * The pointer sits at x (in this view) on the top edge when the bubble is below the anchor,
     * else on the bottom edge.
     */
    void setPointer(final float x, final boolean up) {
        mPointerX = x;
        mPointerUp = up;
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        final int w = getWidth(), h = getHeight();
        mBubble.set(0, mPointerSize, w, h - mPointerSize);
        canvas.drawRoundRect(mBubble, mRadius, mRadius, mPaint);
        final float x = Math.max(mRadius + mPointerSize, Math.min(w - mRadius - mPointerSize, mPointerX));
        mPointer.reset();
        if (mPointerUp) {
            mPointer.moveTo(x - mPointerSize, mPointerSize);
            mPointer.lineTo(x, 0);
            mPointer.lineTo(x + mPointerSize, mPointerSize);
        } else {
            mPointer.moveTo(x - mPointerSize, h - mPointerSize);
            mPointer.lineTo(x, h);
            mPointer.lineTo(x + mPointerSize, h - mPointerSize);
        }
        mPointer.close();
        canvas.drawPath(mPointer, mPaint);
        super.onDraw(canvas);
    }

    public interface OnToolTipViewClickedListener {
        void onToolTipViewClicked(ToolTipView toolTipView);
    }
}
