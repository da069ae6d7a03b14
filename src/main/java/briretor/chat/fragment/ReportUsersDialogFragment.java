/*
 * Asks the user to confirm reporting one or more users and, on OK, reports each of them from a
 * background task under the given account. The show overloads store the account and user list as
 * arguments. onCreateDialog reads the list to pick singular or plural wording, and onClick reads
 * both values to start the task. The task shows a progress dialog the user cannot cancel, calls
 * reportUser once per user, then dismisses the progress dialog by its tag.
 */
package briretor.chat.fragment;

import android.accounts.Account;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import briretor.chat.R;
import briretor.chat.api.CatchChat;
import briretor.chat.api.CatchChatException;
import briretor.chat.api.User;
import briretor.chat.dialog.CatchChatAlertDialog;
import briretor.chat.model.ParcelableUser;
import briretor.chat.util.Utils;

import java.util.ArrayList;

public class ReportUsersDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {


    public static ReportUsersDialogFragment show(FragmentManager fm, Account account,
                                                 ArrayList<? extends ParcelableUser> users) {
        final ReportUsersDialogFragment df = new ReportUsersDialogFragment();
        final Bundle args = new Bundle();
        args.putParcelable("account", account);
        args.putParcelableArrayList("users", users);
        df.setArguments(args);
        df.show(fm, "remove_friends");
        return df;
    }

    /**
     * The varargs form copies the users into a list in order and passes it to the list overload.
     */
    public static ReportUsersDialogFragment show(FragmentManager fm, Account account,
                                                 ParcelableUser... users) {
        final ArrayList<ParcelableUser> list = new ArrayList<>(users.length);
        for (ParcelableUser user : users) {
            list.add(user);
        }
        return show(fm, account, list);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<ParcelableUser> users = getArguments().getParcelableArrayList("users");
        final Context context = getActivity();
        final CatchChatAlertDialog.Builder builder = new CatchChatAlertDialog.Builder(context);
        // More than one user selects the plural title and message; otherwise the singular is used.
        if (users.size() > 1) {
            builder.setTitle(R.string.report_users);
            builder.setMessage(R.string.report_users_message);
        } else {
            builder.setTitle(R.string.report_user);
            builder.setMessage(R.string.report_user_message);
        }
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final Bundle args = getArguments();
        final Account account = args.getParcelable("account");
        final ArrayList<ParcelableUser> users = args.getParcelableArrayList("users");
        new ReportUsersTask(getActivity(), account).execute(users.toArray(new User[users.size()]));
    }

    /**
     * Shows the progress dialog and later finds it again by the same FRAGMENT_TAG, so both steps
     * must use that one tag.
     */
    private static class ReportUsersTask extends AsyncTask<User, Void, Void> {
        private static final String FRAGMENT_TAG = "remove_friend_progress";
        private final FragmentActivity mActivity;
        private final Account mAccount;


        public ReportUsersTask(FragmentActivity activity, Account account) {
            mActivity = activity;
            mAccount = account;
        }

        @Override
        protected void onPostExecute(Void response) {
            super.onPostExecute(response);
            // onPostExecute runs on the main thread after doInBackground, so the fragment manager
            // can be used here.
            final FragmentManager fm = mActivity.getSupportFragmentManager();
            // Currently showing progress fragment will be dismissed
            final Fragment f = fm.findFragmentByTag(FRAGMENT_TAG);
            if (f instanceof DialogFragment) {
                ((DialogFragment) f).dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            final ProgressDialogFragment df = ProgressDialogFragment.show(mActivity, FRAGMENT_TAG);
            // Made non-cancelable so the user cannot close it while the reports are being sent.
            df.setCancelable(false);
        }

        @Override
        protected Void doInBackground(User... users) {

            final CatchChat catchChat = Utils.getCatchChatInstance(mActivity, mAccount);
            // A failure for one user is logged and the loop goes on to the rest; the task returns
            // nothing and tells the user of no failure.
            for (User user : users) {
                try {
                    catchChat.reportUser(user.getId());
                } catch (CatchChatException e) {
                    Log.w("CatchChat", e);
                }
            }
            return null;
        }
    }
}
