/*
 * Stand-in for supertooltips (the served 3.0.0 lacks removeAllToolTips): only the members this app
 * calls.
 */
package com.nhaarman.supertooltips;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Container laid over the screen that holds the tooltips as its children.
 */
public class ToolTipRelativeLayout extends RelativeLayout {

    public ToolTipRelativeLayout(final Context context) {
        super(context);
    }

    public ToolTipRelativeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolTipRelativeLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Adds a bubble for the tooltip, centred on the anchor: below it when there is room, else above
     * it, kept inside this layout.
     */
    public ToolTipView showToolTipForView(final ToolTip toolTip, final View anchor) {
        final ToolTipView view = new ToolTipView(getContext(), toolTip);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        final int[] own = new int[2], anchorLocation = new int[2];
        getLocationInWindow(own);
        anchor.getLocationInWindow(anchorLocation);
        final int anchorLeft = anchorLocation[0] - own[0], anchorTop = anchorLocation[1] - own[1];
        final int anchorCenterX = anchorLeft + anchor.getWidth() / 2;
        final int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        final int tipWidth = view.getMeasuredWidth(), tipHeight = view.getMeasuredHeight();
        final int x = Math.max(0, Math.min(width - tipWidth, anchorCenterX - tipWidth / 2));
        final int below = anchorTop + anchor.getHeight();
        final boolean pointerUp = getHeight() <= 0 || below + tipHeight <= getHeight();
        view.setX(x);
        view.setY(pointerUp ? below : anchorTop - tipHeight);
        view.setPointer(anchorCenterX - x, pointerUp);
        return view;
    }

    public void removeAllToolTips() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (getChildAt(i) instanceof ToolTipView) {
                removeViewAt(i);
            }
        }
    }
}
