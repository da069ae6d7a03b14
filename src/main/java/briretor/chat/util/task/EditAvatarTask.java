/*
 * Changes the signed-in user's avatar, or reloads the user when no image Uri is given, as an
 * AsyncTask that shows a non-cancelable progress dialog while it runs. In the background it
 * uploads the image file, gets back an avatar URL and sends a ProfileUpdate carrying only that
 * URL. The server's User, or the CatchChatException, is wrapped in a TaskResponse. On success the
 * avatar, name and nickname are copied into the Android account's user data when an account is
 * known, and the OnAvatarChangedListener is called. On failure an error dialog is shown and the
 * exception is logged.
 */
package briretor.chat.util.task;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import briretor.chat.R;
import briretor.chat.api.CatchChat;
import briretor.chat.api.CatchChatException;
import briretor.chat.fragment.ErrorMessageDialogFragment;
import briretor.chat.fragment.ProgressDialogFragment;
import briretor.chat.model.ProfileUpdate;
import briretor.chat.model.TaskResponse;
import briretor.chat.model.User;
import briretor.chat.util.Utils;

import java.io.File;

public class EditAvatarTask extends AsyncTask<Void, Void, TaskResponse<User>> {

    private static final String FRAGMENT_TAG = "edit_avatar_progress";
    private final Context mContext;
    private final FragmentManager mFragmentManager;
    private final String mToken;
    private final Uri mAvatar;
    private final Account mAccount;
    /**
     * setListener must be called before the task finishes, because the success path calls the
     * listener without a null check.
     */
    private OnAvatarChangedListener mListener;

    public EditAvatarTask(Context context, FragmentManager fm, Account account, Uri avatar) {
        // The token is resolved once, when the task is built, and that same token is used for the
        // API client and passed to the listener.
        this(context, fm, Utils.getAuthToken(context, account), avatar, account);
    }

    public EditAvatarTask(Context context, FragmentManager fm, String token, Uri avatar,
                          Account account) {
        mContext = context;
        mFragmentManager = fm;
        mToken = token;
        mAvatar = avatar;
        mAccount = account;
    }

    @Override
    protected TaskResponse<User> doInBackground(Void... params) {
        // The client is built from the token alone, so mAccount is only used afterwards to store
        // user data.
        final CatchChat catchChat = Utils.getCatchChatInstanceByToken(mContext, mToken);
        try {
            // Without a new avatar, just reload the current user
            if (mAvatar == null) return TaskResponse.getInstance(catchChat.getUser());
            // Only the Uri's path is used, so the avatar must name a local file reachable at that
            // path, such as a file Uri.
            final File file = new File(mAvatar.getPath());
            final String fileName = file.getName();
            final String fileType = Utils.getImageMimeType(mContext, mAvatar);
            // The upload and the profile update are two separate requests. If the update fails,
            // the uploaded file is not attached to the profile.
            final String avatarUrl = Utils.uploadAvatar(catchChat, fileName, file, fileType);
            final ProfileUpdate profileUpdate = new ProfileUpdate();
            profileUpdate.setAvatarUrl(avatarUrl);
            return TaskResponse.getInstance(catchChat.updateProfile(profileUpdate));
        } catch (CatchChatException e) {
            return TaskResponse.getInstance(e);
        }
    }

    @Override
    protected void onPreExecute() {
        final DialogFragment df = new ProgressDialogFragment();
        df.show(mFragmentManager, FRAGMENT_TAG);
        // The dialog cannot be dismissed by the user, so it stays up until onPostExecute removes
        // it.
        df.setCancelable(false);
    }

    public void setListener(OnAvatarChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onPostExecute(TaskResponse<User> result) {
        final Fragment f = mFragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (f instanceof DialogFragment) {
            ((DialogFragment) f).dismiss();
        }
        if (result.hasData()) {
            final User user = result.getData();
            // A null account skips caching the user details, but the listener is still notified.
            if (mAccount != null) {
                final AccountManager am = AccountManager.get(mContext);
                // These account user data keys mirror the returned User. A null field is stored as
                // null.
                am.setUserData(mAccount, "avatar", user.getAvatarUrl());
                am.setUserData(mAccount, "name", user.getName());
                am.setUserData(mAccount, "nickname", user.getNickname());
            }
            mListener.onUserAvatarChanged(mToken, user);
        } else {
            final ErrorMessageDialogFragment df = ErrorMessageDialogFragment.create(mContext.getString(R.string.unable_to_change_avatar_message));
            df.show(mFragmentManager, "unable_to_change_avatar");
            // A failed response may carry no exception, in which case only the dialog is shown.
            if (result.hasException()) {
                Log.w("CatchChat", result.getException());
            }
        }
    }

    public static interface OnAvatarChangedListener {
        void onUserAvatarChanged(String token, User user);
    }
}
