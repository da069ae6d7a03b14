/*
 * Linear layout header that pads itself by the system window insets on every side except the
 * bottom. After a layout that finds a usable visible frame, it sets its minimum height to the
 * bottom of that frame so it at least fills the visible window.
 */
package briretor.chat.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class DashboardHeaderLayout extends LinearLayout {

    private boolean mMinimumHeightSet;

    public DashboardHeaderLayout(Context context) {
        super(context);
    }

    public DashboardHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DashboardHeaderLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateMinimumHeight();
    }

    @Override
    protected boolean fitSystemWindows(@NonNull final Rect insets) {
        // The bottom inset is not applied as padding
        setPadding(insets.left, insets.top, insets.right, 0);
        // Returning false leaves the insets unconsumed so other views can still apply them.
        return false;
    }

    /**
     * Runs after every layout but applies at most once; if the visible frame is not yet known (top
     * zero or negative, or bottom zero), it waits for a later layout.
     */
    private void updateMinimumHeight() {
        if (!mMinimumHeightSet) {
            final Rect tempRect = new Rect();
            getWindowVisibleDisplayFrame(tempRect);
            if (tempRect.top <= 0 || tempRect.bottom == 0) return;
            setMinimumHeight(tempRect.bottom);
            mMinimumHeightSet = true;
        }
    }

}
