/*
 * Asks the user to confirm reporting one or more messages and, on OK, reports each message id
 * through the CatchChat API on a background thread. The account and message ids travel in the
 * fragment arguments set by show(), and the dialog and click handler both read them from there.
 * While the task runs, a non-cancelable progress dialog is shown and then looked up by tag and
 * dismissed when the task ends.
 */
package briretor.chat.fragment;

import android.accounts.Account;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import briretor.chat.Constants;
import briretor.chat.R;
import briretor.chat.api.CatchChat;
import briretor.chat.api.CatchChatException;
import briretor.chat.dialog.CatchChatAlertDialog;
import briretor.chat.util.Utils;

import org.apache.commons.lang3.ArrayUtils;

public class ReportMessagesDialogFragment extends DialogFragment implements Constants, DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Bundle args = getArguments();
        final Account account = args.getParcelable("account");
        final long[] messageIds = args.getLongArray("message_ids");
        // The primitive long[] is boxed to Long[] to match the AsyncTask varargs parameter type.
        new ReportMessagesTask(getActivity(), account).execute(ArrayUtils.toObject(messageIds));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final long[] messageIds = getArguments().getLongArray("message_ids");
        Context context = getActivity();
        CatchChatAlertDialog.Builder builder = new CatchChatAlertDialog.Builder(context);
        // Picks plural wording for more than one id; for example, three ids use report_messages
        // while a single id uses report_message.
        if (messageIds.length > 1) {
            builder.setTitle(R.string.report_messages);
            builder.setMessage(R.string.report_users_message);
        } else {
            builder.setTitle(R.string.report_message);
            builder.setMessage(R.string.report_user_message);
        }
        // Only the positive button triggers reporting; cancel has no listener and just closes the
        // dialog.
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    /**
     * Convenience entry point that packs the arguments this fragment expects and shows it under
     * the tag "report_messages".
     */
    public static ReportMessagesDialogFragment show(FragmentManager fm, Account account, long... messageIds) {
        final ReportMessagesDialogFragment df = new ReportMessagesDialogFragment();
        final Bundle args = new Bundle();
        args.putParcelable("account", account);
        args.putLongArray("message_ids", messageIds);
        df.setArguments(args);
        df.show(fm, "report_messages");
        return df;
    }

    /**
     * Static so it holds no reference to the dialog fragment, which is already dismissed while
     * this runs; it keeps the activity instead to show and dismiss the progress dialog.
     */
    private static class ReportMessagesTask extends AsyncTask<Long, Void, Void> {
        private static final String FRAGMENT_TAG = "remove_friend_progress";
        private final FragmentActivity mActivity;
        private final Account mAccount;

        public ReportMessagesTask(FragmentActivity activity, Account account) {
            mActivity = activity;
            mAccount = account;
        }

        @Override
        protected Void doInBackground(Long... messageIds) {
            CatchChat catchChat = Utils.getCatchChatInstance(mActivity, mAccount);
            // Messages are reported one at a time; a failure is only logged and the loop moves on
            // to the next id, so no error reaches the user.
            for (Long messageId : messageIds) {
                try {
                    catchChat.reportMessage(messageId);
                } catch (CatchChatException e) {
                    Log.w("CatchChat", e);
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user cannot dismiss it while requests are still in flight.
            ProgressDialogFragment.show(mActivity, FRAGMENT_TAG).setCancelable(false);
        }

        @Override
        protected void onPostExecute(Void response) {
            super.onPostExecute(response);
            // Finds the progress dialog again by the same tag used in onPreExecute, since no
            // reference to it is kept.
            final Fragment f = mActivity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            if (f instanceof DialogFragment) {
                ((DialogFragment) f).dismiss();
            }
        }
    }

}
