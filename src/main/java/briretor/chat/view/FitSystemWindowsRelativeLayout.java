/*
 * Relative layout that sets its padding to the system window insets plus the padding it had when
 * it was created. That starting padding is captured once in the constructor, so each inset change
 * adds to this base rather than to the previous result.
 */
package briretor.chat.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class FitSystemWindowsRelativeLayout extends RelativeLayout {
    /**
     * Base padding from construction; e.g. a left padding of 16 with a left inset of 24 gives 40,
     * and a later left inset of 0 brings it back to 16.
     */
    private final Rect mPaddingBackup = new Rect();

    public FitSystemWindowsRelativeLayout(Context context) {
        this(context, null);
    }

    public FitSystemWindowsRelativeLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FitSystemWindowsRelativeLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mPaddingBackup.left = getPaddingLeft();
        mPaddingBackup.top = getPaddingTop();
        mPaddingBackup.bottom = getPaddingBottom();
        mPaddingBackup.right = getPaddingRight();
    }

    @Override
    protected void onOverScrolled(final int scrollX, final int scrollY, final boolean clampedX, final boolean clampedY) {
        // Ignore over scrolled
    }

    @Override
    protected boolean fitSystemWindows(@NonNull Rect insets) {
        final Rect padding = mPaddingBackup;
        final int left = insets.left + padding.left;
        final int top = insets.top + padding.top;
        final int right = insets.right + padding.right;
        final int bottom = insets.bottom + padding.bottom;
        setPadding(left, top, right, bottom);
        // Reports the insets as not consumed, so they can still reach other views.
        return false;
    }
}
