package android.support.v4.app;

import android.os.Bundle;

/**
 * Lives in the support library package so it can read the package-private saved state of a
 * Fragment.
 */
public class FragmentTrojan {

    /**
     * Non-null only while the fragment still holds state saved by its manager, that is after its
     * host saved its state and before the fragment was restored.
     */
    public static Bundle getSavedFragmentState(Fragment fragment) {
        return fragment.mSavedFragmentState;
    }
}
