/*
 * Removes one or more friends, calling the server for each user in turn and deleting the local
 * friends row only when that call reports success. A non-cancelable progress dialog covers the
 * work, and once it is dismissed the friends list is refreshed from the background service.
 */
package briretor.chat.util.task;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import briretor.chat.api.CatchChat;
import briretor.chat.api.CatchChatException;
import briretor.chat.api.User;
import briretor.chat.fragment.ProgressDialogFragment;
import briretor.chat.provider.CatchChatDataStore;
import briretor.chat.service.BackgroundOperationService;
import briretor.chat.util.Utils;

import java.util.Locale;

public class RemoveFriendsTask extends AsyncTask<User, Void, Void> {

    private final FragmentActivity mActivity;
    private final Account mAccount;
    private static final String FRAGMENT_TAG = "remove_friend_progress";

    public RemoveFriendsTask(final FragmentActivity activity, final Account account) {
        mActivity = activity;
        mAccount = account;
    }

    @Override
    protected Void doInBackground(final User... users) {
        final CatchChat catchChat = Utils.getCatchChatInstance(mActivity, mAccount);
        final ContentResolver cr = mActivity.getContentResolver();
        final String where = String.format(Locale.ROOT, "%s = ? AND %s = ?", "account_id", "user_id");
        // One array serves every user: the account id stays in slot 0 and slot 1 is overwritten
        // per user before each delete.
        final String[] whereArgs = new String[2];
        whereArgs[0] = catchChat.getId();
        for (final User user : users) {
            try {
                final String userId = user.getId();
                // A false status leaves the local row in place; the refresh after the loop brings
                // the table back in line with the server.
                if (catchChat.removeFriend(userId).getStatusBoolean()) {
                    whereArgs[1] = userId;
                    cr.delete(CatchChatDataStore.Friends.CONTENT_URI, where, whereArgs);
                }
            } catch (final CatchChatException e) {
                // One user's failure is only logged, so the remaining users are still processed.
                Log.w("CatchChat", e);
            }
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Not cancelable, so onPostExecute and its refresh run once the loop finishes.
        ProgressDialogFragment.show(mActivity, FRAGMENT_TAG).setCancelable(false);
    }

    @Override
    protected void onPostExecute(final Void response) {
        super.onPostExecute(response);
        final Fragment f = mActivity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (f instanceof DialogFragment) {
            ((DialogFragment) f).dismiss();
        }
        // Runs even when some or all removals failed.
        BackgroundOperationService.refreshFriendsList(mActivity, mAccount);
    }
}
