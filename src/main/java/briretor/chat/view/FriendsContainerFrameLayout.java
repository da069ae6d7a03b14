/*
 * Frame layout that lets a GestureViewHelper watch every touch event passing through it while the
 * children still receive those events normally. dispatchTouchEvent hands each event to the helper
 * first, whose listener is set through setOnGestureListener, and then dispatches as usual. When
 * insets arrive, the top padding is set from mPanelHeightBackup and the other sides are set to
 * zero.
 */
package briretor.chat.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import briretor.chat.view.helper.GestureViewHelper;

public class FriendsContainerFrameLayout extends FrameLayout {

    private final GestureViewHelper mHelper;
    private int mPanelHeightBackup;

    public FriendsContainerFrameLayout(final Context context) {
        this(context, null);
    }

    public FriendsContainerFrameLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FriendsContainerFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mHelper = new GestureViewHelper(context);
    }

    public void setOnGestureListener(final GestureDetector.OnGestureListener tabsGestureListener) {
        mHelper.setOnGestureListener(tabsGestureListener);
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull final MotionEvent ev) {
        // The helper's result is ignored, so watching gestures never blocks the children.
        mHelper.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getParent();
    }

    @Override
    protected void onDetachedFromWindow() {
        getParent();
        super.onDetachedFromWindow();
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {

        // Replaces all padding; the insets themselves are not added into it.
        setPadding(0, mPanelHeightBackup, 0, 0);

        getParent();


        super.fitSystemWindows(insets);
        // Returns false whatever super returned, so the insets are never reported as consumed.
        return false;
    }
}
