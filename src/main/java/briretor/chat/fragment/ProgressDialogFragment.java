/*
 * Wraps a spinning "please wait" dialog in a DialogFragment, so the fragment manager owns the
 * dialog and can recreate it along with the activity.
 */
package briretor.chat.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import briretor.chat.R;

/**
 * Indeterminate progress shown while a task runs; callers find it by tag to dismiss it.
 */
public class ProgressDialogFragment extends DialogFragment {

    /**
     * Creates and shows in one call; show commits a fragment transaction, so the dialog appears
     * once that transaction runs, not during this call.
     */
    public static ProgressDialogFragment show(final FragmentActivity activity, final String tag) {
        final ProgressDialogFragment df = new ProgressDialogFragment();
        df.show(activity.getSupportFragmentManager(), tag);
        return df;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Built on each call, so a recreated fragment gets a fresh dialog with the same message.
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.please_wait));
        return dialog;
    }
}
