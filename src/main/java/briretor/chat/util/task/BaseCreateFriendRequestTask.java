/*
 * Sends a friend request to a user id for one account in the background. A cancelable progress
 * dialog, tracked only by its tag, is shown before the call and dismissed when the task finishes
 * or is cancelled. The API result or CatchChatException is carried in a TaskResponse.
 * onPostExecute turns it into a toast and calls one of two overridable hooks: onFriendRequestSent
 * refreshes the friend request list, and onFriendRequestFailed is empty by default.
 */
package briretor.chat.util.task;

import android.accounts.Account;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import briretor.chat.Constants;
import briretor.chat.R;
import briretor.chat.api.CatchChat;
import briretor.chat.api.CatchChatException;
import briretor.chat.fragment.ProgressDialogFragment;
import briretor.chat.model.APIError;
import briretor.chat.model.FriendRequest;
import briretor.chat.model.TaskResponse;
import briretor.chat.service.BackgroundOperationService;
import briretor.chat.util.Utils;

public class BaseCreateFriendRequestTask extends AsyncTask<Void, Void, TaskResponse<FriendRequest>>
        implements Constants {

    /**
     * The tag links the dialog shown in onPreExecute to the lookup that dismisses it. It differs
     * from the tag of the accept task, so each task only dismisses its own dialog.
     */
    private static final String FRAGMENT_TAG = "add_friend_progress";
    private final FragmentActivity mActivity;
    private final Account mAccount;
    private final long mUserId;

    public BaseCreateFriendRequestTask(FragmentActivity activity, Account account, long userId) {
        mActivity = activity;
        mAccount = account;
        mUserId = userId;
    }

    @Override
    protected TaskResponse<FriendRequest> doInBackground(Void... params) {
        // The client is bound to mAccount, so the request is sent as that account.
        final CatchChat catchChat = Utils.getCatchChatInstance(mActivity, mAccount);
        try {
            final FriendRequest response = catchChat.createFriendRequest(mUserId);
            return TaskResponse.getInstance(response);
        } catch (CatchChatException e) {
            // An API failure becomes a TaskResponse holding the exception instead of being thrown,
            // so onPostExecute can decide what message to show.
            return TaskResponse.getInstance(e);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        ProgressDialogFragment.show(mActivity, FRAGMENT_TAG)
                .setCancelable(true);
    }

    @Override
    protected void onPostExecute(TaskResponse<FriendRequest> result) {
        super.onPostExecute(result);
        // The dialog is found by tag because it may be gone already, after the user dismisses it
        // or after the fragment manager recreates it.
        final Fragment f = mActivity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (f instanceof DialogFragment) {
            ((DialogFragment) f).dismiss();
        }
        if (result.hasData()) {
            onFriendRequestSent(mAccount, mUserId);
            Toast.makeText(mActivity, R.string.friend_request_sent, Toast.LENGTH_SHORT).show();
        } else {
            // The hook runs before the toast, whichever message the toast then shows.
            onFriendRequestFailed(mAccount, mUserId);
            final Exception exception = result.getException();
            // A server-supplied error message wins. Failures without an APIError fall back to the
            // generic unable_to_add_friend text.
            if (exception instanceof CatchChatException && ((CatchChatException) exception).hasApiError()) {
                APIError apiError = ((CatchChatException) exception).getApiError();
                Toast.makeText(mActivity, apiError.getError(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mActivity, R.string.unable_to_add_friend, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCancelled(TaskResponse<FriendRequest> result) {
        super.onCancelled(result);
        final Fragment f = mActivity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (f instanceof DialogFragment) {
            ((DialogFragment) f).dismiss();
        }
        // Cancelling does not undo a request the server has already accepted. On success the list
        // is still refreshed, with no toast. A task cancelled before its work started has no
        // result.
        if (result != null && result.hasData()) {
            onFriendRequestSent(mAccount, mUserId);
        }
    }

    /**
     * An empty hook that receives the target user id, not a request id.
     */
    protected void onFriendRequestFailed(Account account, long userId) {

    }

    /**
     * The refresh runs for the account passed in, which onPostExecute and onCancelled both set to
     * mAccount.
     */
    protected void onFriendRequestSent(Account account, long userId) {
        BackgroundOperationService.refreshFriendRequestsList(mActivity, true, account);
    }
}
