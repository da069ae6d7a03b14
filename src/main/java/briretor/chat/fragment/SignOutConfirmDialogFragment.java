/*
 * Asks the user to confirm signing out and, on OK, removes the current account through
 * AccountManager. Only if removal succeeds does it start LauncherActivity and finish the current
 * activity.
 */
package briretor.chat.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import briretor.chat.R;
import briretor.chat.activity.LauncherActivity;
import briretor.chat.dialog.CatchChatAlertDialog;
import briretor.chat.util.Utils;

public class SignOutConfirmDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    @Override
    public void onClick(final DialogInterface dialog, int which) {
        // Only the positive button is handled; cancel has no listener.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
                final FragmentActivity activity = getActivity();
                final AccountManager am = AccountManager.get(activity);
                if (am != null) {
                    final Account account = Utils.getCurrentAccount(activity);
                    // The Handler is created on the thread that runs onClick, so the callback is
                    // delivered back on that thread.
                    am.removeAccount(account, new AccountManagerCallback<Boolean>() {
                        @Override
                        public void run(AccountManagerFuture<Boolean> future) {
                            try {
                                // A false result, or any exception from getResult such as
                                // cancellation, leaves the user on the current screen.
                                if (!future.getResult()) return;
                            } catch (Exception e) {
                                return;
                            }
                            // Uses the activity captured at click time rather than calling
                            // getActivity inside the callback, then finishes it after starting the
                            // launcher.
                            activity.startActivity(new Intent(activity, LauncherActivity.class));
                            activity.finish();
                        }
                    }, new Handler());
                }
                break;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        final CatchChatAlertDialog.Builder builder = new CatchChatAlertDialog.Builder(activity);
        builder.setTitle(R.string.sign_out);
        builder.setMessage(R.string.sign_out_confirm_message);
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
