/*
 * A RelativeLayout that, when attached inside a TutorialContainerFrameLayout, adds the container's
 * top system-window inset to its own top padding. The padding set at construction is saved first,
 * so each attach starts from those values instead of stacking insets.
 */
package briretor.chat.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.RelativeLayout;

public class TutorialRelativeLayout extends RelativeLayout {

    private final Rect mPaddingBackup = new Rect();

    public TutorialRelativeLayout(Context context) {
        this(context, null);
    }

    public TutorialRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TutorialRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Saved before any inset is added, so reattaching always recomputes from the declared
        // padding.
        mPaddingBackup.left = getPaddingLeft();
        mPaddingBackup.top = getPaddingTop();
        mPaddingBackup.bottom = getPaddingBottom();
        mPaddingBackup.right = getPaddingRight();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        final ViewParent parent = getParent();
        if (parent instanceof TutorialContainerFrameLayout) {
            final TutorialContainerFrameLayout frameLayout = (TutorialContainerFrameLayout) parent;
            // Read at attach time. If the container has not received insets yet, the rect is zero
            // and the padding stays as declared.
            final Rect systemWindowInsets = frameLayout.getSystemWindowsInsets();
            setPadding(mPaddingBackup.left, mPaddingBackup.top + systemWindowInsets.top,
                    mPaddingBackup.right, mPaddingBackup.bottom);
        }
    }
}
