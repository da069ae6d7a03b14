/*
 * A FrameLayout that records the last system window insets it receives, so children can read them
 * later; FrameLayout still gets the insets as usual.
 */
package briretor.chat.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TutorialContainerFrameLayout extends FrameLayout {

    /**
     * The same Rect is handed to callers. It stays zero until insets arrive and is overwritten on
     * each later call.
     */
    private final Rect mSystemWindowsInsets = new Rect();

    public TutorialContainerFrameLayout(Context context) {
        this(context, null);
    }

    public TutorialContainerFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TutorialContainerFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Rect getSystemWindowsInsets() {
        return mSystemWindowsInsets;
    }

    @Override
    protected boolean fitSystemWindows(@NonNull Rect insets) {
        mSystemWindowsInsets.set(insets);
        return super.fitSystemWindows(insets);
    }

}
