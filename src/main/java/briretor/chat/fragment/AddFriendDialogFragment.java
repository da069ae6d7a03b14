/*
 * Finds a user by username and then sends that user a friend request, in two phases inside one
 * dialog. While the search container is visible, the positive button or the keyboard's search
 * action runs ShowUserTask, and a successful lookup makes showUser swap in the profile container.
 * In that phase the same button starts AddFriendTask, which dismisses the dialog when it finishes.
 * If a user is passed to show(), the dialog opens straight on the profile. Outcomes are reported
 * to the host activity only when it implements Callback.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import briretor.chat.CatchChatApplication;
import briretor.chat.Constants;
import briretor.chat.R;
import briretor.chat.api.CatchChat;
import briretor.chat.api.CatchChatException;
import briretor.chat.api.CatchChatResponse;
import briretor.chat.api.User;
import briretor.chat.dialog.CatchChatAlertDialog;
import briretor.chat.model.ParcelableUser;
import briretor.chat.model.TaskResponse;
import briretor.chat.util.ImageLoaderWrapper;
import briretor.chat.util.ParseUtils;
import briretor.chat.util.Utils;
import briretor.chat.util.task.BaseAddFriendTask;

public class AddFriendDialogFragment extends DialogFragment implements Constants, DialogInterface.OnShowListener,
        DialogInterface.OnClickListener, View.OnClickListener, TextWatcher, TextView.OnEditorActionListener {

    public static final String FRAGMENT_TAG = "add_friend";

    /**
     * Both task fields are kept so that a click while a task is RUNNING does not start a second
     * one.
     */
    private AddFriendTask mAddFriendTask;
    private ShowUserTask mShowUserTask;

    private View mUserSearchContainer, mUserProfileContainer;
    private EditText mEditSearchUsername;
    private ImageView mUserProfileImageView;
    private TextView mUserNameView, mUserScreenNameView;
    private ImageLoaderWrapper mImageLoader;
    /**
     * Null until a lookup succeeds or a preset user is shown. The add step and both cancel reports
     * read it.
     */
    private User mUser;

    /**
     * The account is required by every later step. The user is optional, and when given the search
     * phase is skipped.
     */
    public static AddFriendDialogFragment show(final FragmentManager fm, final Account account, final ParcelableUser user) {
        final Bundle args = new Bundle();
        args.putParcelable("account", account);
        if (user != null) {
            args.putParcelable("user", user);
        }
        final AddFriendDialogFragment df = new AddFriendDialogFragment();
        df.setArguments(args);
        df.show(fm, FRAGMENT_TAG);
        return df;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Context context = getActivity();
        mImageLoader = CatchChatApplication.getInstance(context).getImageLoaderWrapper();
        final CatchChatAlertDialog.Builder builder = new CatchChatAlertDialog.Builder(context);
        final View view = View.inflate(context, R.layout.dialog_add_friend, null);
        mUserSearchContainer = view.findViewById(R.id.user_search_container);
        mUserProfileContainer = view.findViewById(R.id.user_profile_container);
        mEditSearchUsername = (EditText) view.findViewById(R.id.edit_search_username);
        mUserProfileImageView = (ImageView) view.findViewById(R.id.user_profile_image);
        mUserNameView = (TextView) view.findViewById(R.id.user_name);
        mUserScreenNameView = (TextView) view.findViewById(R.id.user_screen_name);

        mEditSearchUsername.addTextChangedListener(this);
        mEditSearchUsername.setOnEditorActionListener(this);

        builder.setView(view);
        builder.setTitle(R.string.add_friend);
        // No listener is given here. onShow sets this fragment as the button's click listener, so
        // both search and add clicks go through onClick(View).
        builder.setPositiveButton(android.R.string.search_go, null);
        builder.setNegativeButton(android.R.string.cancel, this);
        final Dialog dialog = builder.create();
        dialog.setOnShowListener(this);
        return dialog;
    }

    /**
     * Runs when the dialog is cancelled (back, or a touch outside), not on the dismissal that
     * AddFriendTask triggers when it finishes nor on the cancel button, which reports for itself.
     * The callback gets whatever mUser holds, which may be null.
     */
    @Override
    public void onCancel(final DialogInterface dialog) {
        final FragmentActivity activity = getActivity();
        if (activity instanceof Callback) {
            final Account account = getArguments().getParcelable("account");
            ((Callback) activity).onAddFriendCancelled(account, mUser);
        }
        super.onCancel(dialog);
    }

    @Override
    public void onShow(final DialogInterface dialog) {
        // The positive button is looked up only once the dialog is showing, and updateOkButton
        // runs here to set its first enabled state.
        if (dialog instanceof CatchChatAlertDialog) {
            final Button button = ((CatchChatAlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            button.setOnClickListener(this);
            updateOkButton();
            final Bundle args = getArguments();
            // A preset user goes straight to the profile. Otherwise the soft keyboard is opened on
            // the username field.
            if (args.containsKey("user")) {
                final ParcelableUser user = args.getParcelable("user");
                showUser(user);
            } else {
                final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEditSearchUsername, 0);
            }
        }
    }

    @Override
    public void onClick(final View view) {
        // The visible container decides the action. With search visible, the click runs a lookup.
        // With search hidden, the profile is showing and the click adds mUser.
        if (mUserSearchContainer != null) {
            if (mUserSearchContainer.isShown()) {
                startSearch();
            } else {
                final User addingUser = mUser;
                // && binds tighter than ||, so this returns when there is no user, or when an
                // earlier add task is still running.
                if (addingUser == null || mAddFriendTask != null && mAddFriendTask.getStatus() == AsyncTask.Status.RUNNING)
                    return;
                final Account account = getArguments().getParcelable("account");
                mAddFriendTask = new AddFriendTask(this, account, addingUser);
                mAddFriendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private void startSearch() {
        if (mEditSearchUsername == null) return;
        final String username = ParseUtils.parseString(mEditSearchUsername.getText());
        // Empty input is ignored, and a lookup that is still running is not started again.
        if (TextUtils.isEmpty(username)) return;
        final Account account = getArguments().getParcelable("account");
        if (mShowUserTask != null && mShowUserTask.getStatus() == AsyncTask.Status.RUNNING) return;
        mShowUserTask = new ShowUserTask(this, account, username);
        mShowUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        updateOkButton();
    }

    @Override
    public void afterTextChanged(final Editable s) {

    }

    private void updateOkButton() {
        final Dialog dialog = getDialog();
        if (dialog instanceof CatchChatAlertDialog) {
            final Button button = ((CatchChatAlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            // In the profile phase the button is always enabled. In the search phase it is enabled
            // only when the field has text. For example, an empty field with search visible gives
            // a disabled button.
            button.setEnabled(mUserProfileContainer.isShown() || mEditSearchUsername.length() > 0);
        }
    }

    private void showUser(final User user) {
        // mUser is assigned before the null check, so a null user clears it and leaves the views
        // as they were.
        mUser = user;
        if (user == null) return;
        mUserSearchContainer.setVisibility(View.GONE);
        mUserProfileContainer.setVisibility(View.VISIBLE);
        mImageLoader.displayProfileImage(user, mUserProfileImageView);
        // The nickname is shown when it is not empty, otherwise the username. The second line
        // always shows the username.
        mUserNameView.setText(TextUtils.isEmpty(user.getNickname()) ? user.getUsername() : user.getNickname());
        mUserScreenNameView.setText(user.getUsername());
        final Dialog dialog = getDialog();
        if (dialog instanceof CatchChatAlertDialog) {
            ((CatchChatAlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setText(android.R.string.ok);
            updateOkButton();
        }
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Only the cancel button is wired to this listener. It reports the cancellation with
        // whatever mUser holds, which may be null.
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE: {
                final FragmentActivity activity = getActivity();
                if (activity instanceof Callback) {
                    final Account account = getArguments().getParcelable("account");
                    ((Callback) activity).onAddFriendCancelled(account, mUser);
                }
                break;
            }
        }
    }

    /**
     * Returning true consumes the search action. Other actions return false and get default
     * handling.
     */
    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        // The soft keyboard's search action starts the user lookup
        switch (actionId) {
            case EditorInfo.IME_ACTION_SEARCH: {
                startSearch();
                return true;
            }
        }
        return false;
    }

    /**
     * Implemented by the host activity to receive the result. The dialog only calls it after an
     * instanceof check.
     */
    public interface Callback {
        void onAddFriendCancelled(Account account, User user);

        void onFriendAddFailed(Account account, User user);

        void onFriendAdded(Account account, User user);
    }

    /**
     * Adds the friend through BaseAddFriendTask. Each outcome runs the base handling first and
     * then forwards to the activity's Callback. The dialog is dismissed after every completion,
     * whether the add succeeded or failed.
     */
    private static class AddFriendTask extends BaseAddFriendTask {

        private final AddFriendDialogFragment mFragment;
        private final FragmentActivity mActivity;

        public AddFriendTask(final AddFriendDialogFragment fragment, final Account account,
                             final User user) {
            super(fragment.getActivity(), account, user);
            mFragment = fragment;
            // The activity is captured at construction, so the callbacks do not depend on
            // getActivity() while the task finishes.
            mActivity = fragment.getActivity();
        }

        @Override
        protected void onPostExecute(final TaskResponse<CatchChatResponse> result) {
            super.onPostExecute(result);
            mFragment.dismiss();
        }

        @Override
        protected void onFriendAddFailed(final Account account, final User user) {
            super.onFriendAddFailed(account, user);
            if (mActivity instanceof Callback) {
                ((Callback) mActivity).onFriendAddFailed(account, user);
            }
        }

        @Override
        protected void onFriendAdded(final Account account, final User user) {
            super.onFriendAdded(account, user);
            if (mActivity instanceof Callback) {
                ((Callback) mActivity).onFriendAdded(account, user);
            }
        }
    }

    /**
     * Looks up a user by username off the main thread, with a progress dialog shown between
     * onPreExecute and onPostExecute.
     */
    private static class ShowUserTask extends AsyncTask<Void, Void, TaskResponse<User>> {

        private static final String FRAGMENT_TAG = "show_user_progress";
        private final AddFriendDialogFragment mFragment;
        private final Account mAccount;
        private final String mUsername;

        private final FragmentActivity mActivity;

        public ShowUserTask(final AddFriendDialogFragment fragment, final Account account, final String username) {
            mFragment = fragment;
            mAccount = account;
            mUsername = username;
            mActivity = fragment.getActivity();
        }

        @Override
        protected TaskResponse<User> doInBackground(final Void... params) {
            final Context context = mFragment.getActivity();
            final CatchChat catchChat = Utils.getCatchChatInstance(context, mAccount);
            try {
                // A CatchChatException is wrapped in the response rather than thrown, so
                // onPostExecute can tell failure apart with hasData().
                return TaskResponse.getInstance(catchChat.showUserByUsername(mUsername));
            } catch (final CatchChatException e) {
                return TaskResponse.getInstance(e);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog cannot be cancelled, so it stays up for the whole lookup. It is
            // found again by this tag when the lookup ends.
            ProgressDialogFragment.show(mActivity, FRAGMENT_TAG).setCancelable(false);
        }

        @Override
        protected void onPostExecute(final TaskResponse<User> response) {
            super.onPostExecute(response);
            // Found by tag because the reference returned by show() is not kept.
            final Fragment f = mActivity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            if (f instanceof DialogFragment) {
                ((DialogFragment) f).dismiss();
            }
            // Any response without data, whether an error or no match, shows the same not-found
            // toast and keeps the search phase.
            if (response.hasData()) {
                mFragment.showUser(response.getData());
            } else {
                Toast.makeText(mActivity, R.string.user_not_found, Toast.LENGTH_SHORT).show();
            }
        }

    }
}
