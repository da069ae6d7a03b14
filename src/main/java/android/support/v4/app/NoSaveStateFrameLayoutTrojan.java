package android.support.v4.app;

import android.view.View;
import android.view.ViewParent;

/**
 * Lives in the support library package so it can check against the
 * package-private NoSaveStateFrameLayout class.
 */
public class NoSaveStateFrameLayoutTrojan {
    /**
     * Both overloads exist because a ViewParent need not be a View; a null argument returns false.
     */
    public static boolean isNoSaveStateFrameLayout(View view) {
        return view instanceof NoSaveStateFrameLayout;
    }

    public static boolean isNoSaveStateFrameLayout(ViewParent parent) {
        return parent instanceof NoSaveStateFrameLayout;
    }
}
