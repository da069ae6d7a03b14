/*
 * Accepts a pending friend request on behalf of one account, as an AsyncTask. onPreExecute shows a
 * cancelable progress dialog under a fixed tag. doInBackground calls the API off the main thread
 * and wraps either the returned FriendRequest or the API exception in a TaskResponse.
 * onPostExecute or onCancelled finds the dialog by that tag, dismisses it and reports the outcome.
 * Success goes through onFriendRequestSent, which refreshes the friend request list, and failure
 * goes through onFriendRequestFailed, an empty hook for subclasses.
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

public class BaseAcceptFriendRequestTask extends AsyncTask<Void, Void, TaskResponse<FriendRequest>>
        implements Constants {

    /**
     * The dialog is not held in a field. It is added under this tag and found again by it, so the
     * show and dismiss paths must use the same string.
     */
    private static final String FRAGMENT_TAG = "accept_friendship_progress";
    private final FragmentActivity mActivity;
    private final Account mAccount;
    private final long mFriendRequestId;

    public BaseAcceptFriendRequestTask(FragmentActivity activity, Account account, long friendRequestId) {
        mActivity = activity;
        mAccount = account;
        mFriendRequestId = friendRequestId;
    }

    @Override
    protected TaskResponse<FriendRequest> doInBackground(Void... params) {
        // A fresh API client is built for the given account on each run.
        final CatchChat catchChat = Utils.getCatchChatInstance(mActivity, mAccount);
        try {
            final FriendRequest response = catchChat.acceptFriendRequest(mFriendRequestId);
            return TaskResponse.getInstance(response);
        } catch (CatchChatException e) {
            // Only CatchChatException is turned into a failed response. Any other exception
            // escapes doInBackground.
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
        // If the user has already dismissed the cancelable dialog, the lookup finds nothing and no
        // dismiss is attempted.
        final Fragment f = mActivity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (f instanceof DialogFragment) {
            ((DialogFragment) f).dismiss();
        }
        if (result.hasData()) {
            onFriendRequestSent(mAccount, mFriendRequestId);
            Toast.makeText(mActivity, R.string.friend_request_sent, Toast.LENGTH_SHORT).show();
        } else {
            onFriendRequestFailed(mAccount, mFriendRequestId);
            final Exception exception = result.getException();
            // The server's own error text is shown when the exception carries an APIError.
            // Otherwise, such as on a network failure, a generic message is used.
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
        // The request may have finished before the cancel took effect. A success still refreshes
        // the list here, but no toast is shown. A task cancelled before its work started has no
        // result.
        if (result != null && result.hasData()) {
            onFriendRequestSent(mAccount, mFriendRequestId);
        }
    }

    /**
     * Does nothing here. Subclasses override it to react to a failed accept, and it runs before
     * the error toast.
     */
    protected void onFriendRequestFailed(Account account, long friendRequestId) {

    }

    /**
     * A subclass that overrides this without calling super loses the friend request list refresh.
     */
    protected void onFriendRequestSent(Account account, long friendRequestId) {
        BackgroundOperationService.refreshFriendRequestsList(mActivity, true, account);
    }
}
