/*
 * Base for the pages of a sign-in/sign-up flow hosted by an activity implementing
 * ISignInSignUpActivity. Pages advance the flow through the host and push their "next" button
 * label to it, but only while the page is the visible one; with any other host both actions do
 * nothing.
 */
package briretor.chat.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import briretor.chat.R;
import briretor.chat.activity.iface.ISignInSignUpActivity;

public abstract class AbsSignInSignUpPageFragment extends Fragment {

    /**
     * Subclasses override this to relabel the shared next button for their page.
     */
    public CharSequence getNextButtonText() {
        return getString(R.string.next);
    }

    public void onNextPage() {
        ISignInSignUpActivity activity = getISignInSignUpActivity();
        if (activity != null) {
            activity.gotoNextPage();
        }
    }

    protected ISignInSignUpActivity getISignInSignUpActivity() {
        final FragmentActivity activity = getActivity();
        if (activity instanceof ISignInSignUpActivity) {
            return (ISignInSignUpActivity) activity;
        }
        return null;
    }

    protected void updateNextButton() {
        final ISignInSignUpActivity activity = getISignInSignUpActivity();
        // Skipped for pages that are not user-visible, so an off-screen page cannot overwrite the
        // label of the current one.
        if (activity == null || !getUserVisibleHint()) return;
        activity.setNextButtonText(getNextButtonText());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets the label once the host is attached, for the page that is visible at creation.
        if (getUserVisibleHint()) {
            updateNextButton();
        }
    }
}
