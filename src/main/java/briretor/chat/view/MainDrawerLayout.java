/*
 * A drawer layout that passes system window insets to its host context, when that context
 * implements FitSystemWindowsCallback, before the drawer's own handling.
 */
package briretor.chat.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

public class MainDrawerLayout extends DrawerLayout {
    public MainDrawerLayout(Context context) {
        super(context);
    }

    public MainDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The callback sees the insets before the superclass does, and nothing it does changes the
        // value returned.
        if (getContext() instanceof FitSystemWindowsCallback) {
            ((FitSystemWindowsCallback) getContext()).fitSystemWindows(insets);
        }
        return super.fitSystemWindows(insets);
    }

    public static interface FitSystemWindowsCallback {
        public void fitSystemWindows(Rect insets);
    }
}
