/*
 * View pager that ignores touches and arrow-key paging while disabled, and applies the last window
 * insets it received to children added later. fitSystemWindows records the insets, and addView
 * passes a copy of them back through the parent's fitSystemWindows so a new page gets the same
 * insets as the existing ones.
 */
package briretor.chat.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class ExtendedViewPager extends ViewPager {

    private final Rect mInsets = new Rect();

    public ExtendedViewPager(final Context context) {
        super(context);
    }

    public ExtendedViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean arrowScroll(final int direction) {
        // Returning false while disabled stops page changes without consuming the event, so it can
        // go to other views.
        if (!isEnabled()) return false;
        return super.arrowScroll(direction);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        if (!isEnabled()) return false;
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (!isEnabled()) return false;
        return super.onTouchEvent(event);
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        mInsets.set(insets);
        return super.fitSystemWindows(insets);
    }

    @Override
    public void addView(final View child, final int index, final ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        requestFitSystemWindowsCompat();

    }

    /**
     * Works on a copy because fitSystemWindows may modify the rect it is given, which would
     * otherwise alter the stored insets; all-zero insets, including the state before any have been
     * received, are skipped.
     */
    private void requestFitSystemWindowsCompat() {
        final Rect insets = new Rect(mInsets);
        if (insets.left != 0 || insets.right != 0 || insets.top != 0 || insets.bottom != 0)
            super.fitSystemWindows(insets);
    }
}
