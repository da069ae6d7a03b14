/*
 * Adds one user as a friend on the server in the background and, on success, writes that user into
 * the local friends table for the account. A cancelable progress dialog, found again by tag, is
 * shown before the work and dismissed afterwards. The outcome is passed to overridable success and
 * failure hooks.
 */
package briretor.chat.util.task;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import briretor.chat.R;
import briretor.chat.api.CatchChat;
import briretor.chat.api.CatchChatException;
import briretor.chat.api.CatchChatResponse;
import briretor.chat.api.User;
import briretor.chat.fragment.ProgressDialogFragment;
import briretor.chat.model.TaskResponse;
import briretor.chat.provider.CatchChatDataStore;
import briretor.chat.service.BackgroundOperationService;
import briretor.chat.util.Utils;
import briretor.chat.util.content.ContentValuesCreator;

/**
 * The result wraps either the server response or the exception thrown by the call, so
 * onPostExecute can tell a failed request from a rejected one.
 */
public class BaseAddFriendTask extends AsyncTask<Void, Void, TaskResponse<CatchChatResponse>> {

    private final FragmentActivity mActivity;
    private final User mUser;
    private final Account mAccount;
    private static final String FRAGMENT_TAG = "add_friend_progress";

    public BaseAddFriendTask(final FragmentActivity activity, final Account account, final User user) {
        mActivity = activity;
        mAccount = account;
        mUser = user;
    }

    @Override
    protected TaskResponse<CatchChatResponse> doInBackground(final Void... params) {
        // The client is tied to the given account, and its id becomes the account_id column of the
        // stored row.
        final CatchChat catchChat = Utils.getCatchChatInstance(mActivity, mAccount);
        try {
            final String userId = mUser.getId();
            final CatchChatResponse response = catchChat.addFriend(userId);
            // The local table is touched only when the server reports success; otherwise the
            // response is passed through unchanged and treated as a failure later.
            if (response.getStatusBoolean()) {
                final ContentResolver cr = mActivity.getContentResolver();
                final String where = String.format("%s = ? AND %s = ?", "account_id", "user_id");
                final String accountId = catchChat.getId();
                final String[] whereArgs = new String[]{accountId, userId};
                // An upsert: the query only counts rows matching this account and user, and the
                // row is updated if one exists or inserted otherwise, which avoids a duplicate
                // friend row.
                final Cursor c = cr.query(CatchChatDataStore.Friends.CONTENT_URI, new String[0], where, whereArgs, null);
                final ContentValues values = ContentValuesCreator.fromUser(mUser, accountId);
                if (c.getCount() > 0) {
                    cr.update(CatchChatDataStore.Friends.CONTENT_URI, values, where, whereArgs);
                } else {
                    cr.insert(CatchChatDataStore.Friends.CONTENT_URI, values);
                }
                // The cursor is closed only after the count is read; an exception from update or
                // insert would skip this close.
                c.close();
            }
            return TaskResponse.getInstance(response);
        } catch (final CatchChatException e) {
            // A thrown API error becomes a result without data, which onPostExecute treats as a
            // failure.
            return TaskResponse.getInstance(e);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Shown under a fixed tag so the post-execute and cancel paths can find and dismiss the
        // same dialog.
        ProgressDialogFragment.show(mActivity, FRAGMENT_TAG).setCancelable(true);
    }

    @Override
    protected void onPostExecute(final TaskResponse<CatchChatResponse> result) {
        super.onPostExecute(result);
        final Fragment f = mActivity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (f instanceof DialogFragment) {
            ((DialogFragment) f).dismiss();
        }
        // Success needs both a response and a true status; an exception result or a false status
        // both lead to the failure hook and the toast.
        if (result.hasData() && result.getData().getStatusBoolean()) {
            onFriendAdded(mAccount, mUser);
        } else {
            onFriendAddFailed(mAccount, mUser);
            Toast.makeText(mActivity, R.string.unable_to_add_friend, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCancelled(final TaskResponse<CatchChatResponse> result) {
        super.onCancelled(result);
        final Fragment f = mActivity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (f instanceof DialogFragment) {
            ((DialogFragment) f).dismiss();
        }
        // A cancel after the server already succeeded still runs onFriendAdded, but a failed add
        // shows no toast here. A task cancelled before its work started has no result.
        if (result != null && result.hasData() && result.getData().getStatusBoolean()) {
            onFriendAdded(mAccount, mUser);
        }
    }

    /**
     * Empty by default; subclasses override it to react to a failed add.
     */
    protected void onFriendAddFailed(Account account, User user) {

    }

    /**
     * Subclasses that override this without calling super lose the friends-list refresh.
     */
    protected void onFriendAdded(final Account account, final User user) {
        BackgroundOperationService.refreshFriendsList(mActivity, account);
    }
}
