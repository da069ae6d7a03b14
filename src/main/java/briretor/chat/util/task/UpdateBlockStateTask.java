/*
 * Sets or clears the blocked flag on local friends rows for the given users under the current
 * account, in one update with no server call. A non-cancelable progress dialog is shown before the
 * update and dismissed afterwards.
 */
package briretor.chat.util.task;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import briretor.chat.api.User;
import briretor.chat.fragment.ProgressDialogFragment;
import briretor.chat.provider.CatchChatDataStore;
import briretor.chat.util.ArrayUtils;

import java.util.Locale;

public class UpdateBlockStateTask extends AsyncTask<User, Void, Void> {

    private final FragmentActivity mActivity;
    private final Account mAccount;
    private final boolean mBlockState;
    /**
     * Same tag string as the remove-friends task, so a dialog from either task is found by this
     * lookup.
     */
    private static final String FRAGMENT_TAG = "remove_friend_progress";

    public UpdateBlockStateTask(final FragmentActivity activity, final Account account, final boolean state) {
        mActivity = activity;
        mAccount = account;
        mBlockState = state;
    }

    @Override
    protected void onPostExecute(final Void response) {
        super.onPostExecute(response);
        final Fragment f = mActivity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (f instanceof DialogFragment) {
            ((DialogFragment) f).dismiss();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        ProgressDialogFragment.show(mActivity, FRAGMENT_TAG).setCancelable(false);
    }

    @Override
    protected Void doInBackground(final User... users) {
        final ContentResolver cr = mActivity.getContentResolver();
        // The IN list gets one placeholder per user; with three users the where args hold the
        // account id followed by three user ids, so the placeholder count must match users.length.
        final String where = String.format(Locale.ROOT, "%s = ? AND %s IN(%s)", "account_id", "user_id", ArrayUtils.toStringForSQL(users.length));
        final String[] whereArgs = new String[1 + users.length];
        // The account id is read from the account's stored user data rather than from an API
        // client.
        whereArgs[0] = AccountManager.get(mActivity).getUserData(mAccount, "id");
        int i = 0;
        for (final User user : users) {
            whereArgs[i + 1] = user.getId();
            i++;
        }
        final ContentValues values = new ContentValues();
        // Stored as a boolean value; the same flag is applied to every matched row.
        values.put("blocked", mBlockState);
        // Users with no existing row for this account are not inserted; the update simply matches
        // nothing for them.
        cr.update(CatchChatDataStore.Friends.CONTENT_URI, values, where, whereArgs);
        return null;
    }
}
