/*
 * Shows a one-button alert whose message is carried in the fragment arguments, so the same text is
 * shown again when the dialog is recreated. The static show helper stores the message under
 * EXTRA_MESSAGE and adds the fragment with the caller's tag, and onCreateDialog reads the message
 * back.
 */
package briretor.chat.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

public class ErrorMessageDialogFragment extends DialogFragment {

    private static final String EXTRA_MESSAGE = "message";

    public static ErrorMessageDialogFragment show(final FragmentActivity activity, final String message,
                                                  final String tag) {
        final ErrorMessageDialogFragment df = new ErrorMessageDialogFragment();
        final Bundle args = new Bundle();
        args.putString(EXTRA_MESSAGE, message);
        df.setArguments(args);
        df.show(activity.getSupportFragmentManager(), tag);
        return df;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(getArguments().getString(EXTRA_MESSAGE));
        // A null listener means the OK button just dismisses the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }
}
