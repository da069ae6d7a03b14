/*
 * Shows the signed-in account's dashboard: a list header with the display name, screen name,
 * profile image, location toggle and nickname button, above a list of action rows that open the
 * friend, feedback and settings screens. onViewCreated inflates the header and finds its views,
 * and onActivityCreated, which runs after it, builds the adapter and wires the listeners to those
 * views. Tapping the profile image opens an image picker whose result starts EditAvatarTask, and
 * the nickname button opens EditNicknameDialogFragment, whose EditNicknameTask updates the
 * profile. Both tasks copy the returned avatar and nickname into AccountManager user data and then
 * call updateAccountInfo to refresh the header. From onStart to onStop a content observer on the
 * friend request tables keeps the badge on the add-friend row current.
 */
package briretor.chat.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.ShareCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import briretor.chat.CatchChatApplication;
import briretor.chat.Constants;
import briretor.chat.R;
import briretor.chat.activity.FriendsEditorActivity;
import briretor.chat.activity.ImagePickerActivity;
import briretor.chat.activity.InviteFriendsActivity;
import briretor.chat.activity.LauncherActivity;
import briretor.chat.activity.MainActivity;
import briretor.chat.activity.SettingsActivity;
import briretor.chat.adapter.ArrayAdapter;
import briretor.chat.api.CatchChat;
import briretor.chat.api.CatchChatException;
import briretor.chat.api.User;
import briretor.chat.dialog.CatchChatAlertDialog;
import briretor.chat.model.ParcelableUser;
import briretor.chat.model.TaskResponse;
import briretor.chat.provider.CatchChatDataStore;
import briretor.chat.util.ImageLoaderWrapper;
import briretor.chat.util.ParseUtils;
import briretor.chat.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class DashboardFragment extends ListFragment implements Constants, View.OnClickListener,
        View.OnLongClickListener {

    /**
     * Action ids are stored in each AccountAction and switched on in onListItemClick; ID_DEFAULT
     * marks a blank, disabled row that has no click branch.
     */
    private static final int ID_ADD_FRIENDS = 2;
    private static final int ID_EDIT_FRIENDS = 3;
    private static final int ID_FEEDBACK = 4;
    private static final int ID_SETTINGS = 7;
    private static final int ID_DEFAULT = 8;
    /**
     * Created in onActivityCreated on the main thread and passed to FriendRequestObserver, so
     * observer callbacks are delivered on that thread.
     */
    private Handler mHandler;
    private AccountManager mAccountManager;
    private ImageLoaderWrapper mImageLoader;
    private AccountActionsAdapter mAdapter;
    private SharedPreferences mPreferences;
    /**
     * Set by updateAccountInfo and null when there is no current account; it is passed to the
     * friend screens and used for the unread-request count.
     */
    private Account mCurrentAccount;
    /**
     * Mirrors the "location_enabled" preference, which defaults to true when the key is absent.
     */
    private boolean mLocationEnabled;
    private FriendRequestObserver mFriendRequestObserver;

    private TextView mNameView;
    private TextView mScreenNameView;
    private ImageView mProfileImageView;
    private ImageButton mToggleLocationButton;
    private Button mEditNicknameButton;
    private View mDashboardHeader;

    /**
     * Fills the header from the current account: the screen name from account.name, the display
     * name from the stored nickname or from account.name when the nickname is null or empty, and
     * the image through the image loader. With no account the views keep their old text, but
     * mCurrentAccount still becomes null.
     */
    private void updateAccountInfo() {
        final Account account = Utils.getCurrentAccount(getActivity());
        if (account != null) {
            mScreenNameView.setText(account.name);
            final ParcelableUser user = ParcelableUser.createFromAccount(getActivity(), account);
            user.getId();
            final String nickname = user.getNickname();
            user.getAvatar();
            if (TextUtils.isEmpty(nickname)) {
                mNameView.setText(account.name);
            } else {
                mNameView.setText(nickname);
            }
            mImageLoader.displayProfileImage(user, mProfileImageView);
        }
        mCurrentAccount = account;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request codes match the launches below: REQUEST_CODE_PICK_IMAGE comes from the image
        // picker opened by tapping the profile image, and REQUEST_SELECT_ACCOUNT from the account
        // chooser opened by long-pressing it.
        switch (requestCode) {
            case REQUEST_CODE_PICK_IMAGE: {
                // Only a successful pick that carries a data Uri starts the upload; a cancelled
                // picker does nothing.
                if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                    final Account account = Utils.getCurrentAccount(getActivity());
                    // The task holds this fragment and its activity, and it calls
                    // updateAccountInfo when the upload succeeds.
                    new EditAvatarTask(this, account, data.getData()).execute();
                }
                break;
            }
            case REQUEST_SELECT_ACCOUNT: {
                // The chooser returns the account name and type as extras; a result without the
                // name extra is ignored.
                if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(AccountManager
                        .KEY_ACCOUNT_NAME)) {
                    final FragmentActivity activity = getActivity();
                    final String accountType = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
                    final String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    // Switching accounts restarts from LauncherActivity and finishes this
                    // activity, so every screen is rebuilt for the new account instead of this
                    // fragment updating in place.
                    Utils.setCurrentAccount(activity, new Account(accountName, accountType));
                    startActivity(new Intent(activity, LauncherActivity.class));
                    activity.finish();
                }
                break;
            }
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must exist before FriendRequestObserver is built below, because its constructor reads it
        // through getHandler.
        mHandler = new Handler();
        final FragmentActivity activity = getActivity();
        final CatchChatApplication application = CatchChatApplication.getInstance(activity);
        mPreferences = application.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        mAccountManager = AccountManager.get(activity);
        mImageLoader = application.getImageLoaderWrapper();
        // The order of the addAction calls sets the row order; the last row, with an empty title,
        // is the disabled ID_DEFAULT placeholder.
        mAdapter = new AccountActionsAdapter(activity);
        setListAdapter(mAdapter);
        mAdapter.addAction(getString(R.string.add_friend), ID_ADD_FRIENDS);
        mAdapter.addAction(getString(R.string.edit_friends), ID_EDIT_FRIENDS);
        mAdapter.addAction(getString(R.string.feedback), ID_FEEDBACK);
        mAdapter.addAction(getString(R.string.settings), ID_SETTINGS);
        mAdapter.addAction("", ID_DEFAULT);
        // These header views were found in onViewCreated, which runs before onActivityCreated, so
        // they are already set here.
        mEditNicknameButton.setOnClickListener(this);
        mToggleLocationButton.setOnClickListener(this);
        mProfileImageView.setOnClickListener(this);
        mProfileImageView.setOnLongClickListener(this);
        mLocationEnabled = mPreferences.getBoolean("location_enabled", true);
        // Sets mCurrentAccount before onStart calls updateBadge, which counts requests for that
        // account.
        updateAccountInfo();
        updateLocationButton();
        // Created last because its constructor reads mHandler; it is only registered in onStart.
        mFriendRequestObserver = new FriendRequestObserver(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        final FragmentActivity activity = getActivity();
        final ContentResolver cr = activity.getContentResolver();
        // Both tables affect the unread count, so a change to either URI or to any URI below it
        // (notifyForDescendants is true) calls updateBadge.
        cr.registerContentObserver(CatchChatDataStore.FriendRequests.CONTENT_URI, true, mFriendRequestObserver);
        cr.registerContentObserver(CatchChatDataStore.ReadFriendRequestIds.CONTENT_URI, true, mFriendRequestObserver);
        // Refreshes once right away, because changes made while the fragment was stopped were not
        // observed.
        updateBadge();
    }

    @Override
    public void onStop() {
        final FragmentActivity activity = getActivity();
        final ContentResolver cr = activity.getContentResolver();
        // A single unregister call removes the observer from both URIs it was registered for.
        cr.unregisterContentObserver(mFriendRequestObserver);
        super.onStop();
    }

    /**
     * Shows the badge when the unread friend request count for mCurrentAccount is above zero; for
     * example, 3 unread makes it visible and 0 hides it. Returns early when the fragment has no
     * activity.
     */
    private void updateBadge() {
        final FragmentActivity activity = getActivity();
        if (activity == null) return;
        mAdapter.setAddFriendsBadgeVisible(Utils.getUnreadFriendRequestsCount(activity, mCurrentAccount) > 0);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_dashboard, container, false);
    }


    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ListView listView = (ListView) view.findViewById(android.R.id.list);
        final LayoutInflater inflater = getLayoutInflater(savedInstanceState);
        // The header is inflated with the list as parent so it gets layout params, but it is not
        // attached. It is then added as a non-selectable header, which shifts list positions, and
        // onListItemClick corrects for that offset.
        mDashboardHeader = inflater.inflate(R.layout.header_dashboard, listView, false);
        listView.addHeaderView(mDashboardHeader, null, false);
        mNameView = (TextView) mDashboardHeader.findViewById(R.id.user_name);
        // The screen name view is looked up in the fragment layout, not in the header like the
        // other views.
        mScreenNameView = (TextView) view.findViewById(R.id.user_screen_name);
        mProfileImageView = (ImageView) mDashboardHeader.findViewById(R.id.user_profile_image);
        mToggleLocationButton = (ImageButton) mDashboardHeader.findViewById(R.id.button_toggle_location);
        mEditNicknameButton = (Button) mDashboardHeader.findViewById(R.id.button_edit_nickname);
        // The label is an HTML-formatted string resource rendered as styled text.
        mEditNicknameButton.setText(Html.fromHtml(getString(R.string.edit_nickname_toggle)));
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // Positions include header rows, so subtracting getHeaderViewsCount gives the adapter
        // index; with one header, position 1 maps to index 0, the add-friend action.
        final AccountAction action = mAdapter.getItem(position - l.getHeaderViewsCount());
        switch (action.id) {
            case ID_ADD_FRIENDS: {
                final Intent intent = new Intent(getActivity(), InviteFriendsActivity.class);
                // Both friend screens receive the account under the "account" extra, which can be
                // null when no account was found.
                intent.putExtra("account", mCurrentAccount);
                startActivity(intent);
                break;
            }
            case ID_EDIT_FRIENDS: {
                final Intent intent = new Intent(getActivity(), FriendsEditorActivity.class);
                intent.putExtra("account", mCurrentAccount);
                startActivity(intent);
                break;
            }
            case ID_FEEDBACK: {
                // Builds an email intent with the feedback subject to a fixed feedback address and
                // lets the user choose an app through a chooser.
                final ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity());
                builder.setType("message/rfc822");
                builder.addEmailTo("feedback@mail.example");
                builder.setSubject(getString(R.string.feedback_subject));
                builder.setChooserTitle(R.string.feedback);
                builder.startChooser();
                break;
            }
            case ID_SETTINGS: {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                break;
            }
        }
    }

    /**
     * Flips the flag, saves it asynchronously with apply, and pushes the new state to the icon and
     * to the host activity.
     */
    private void toggleLocation() {
        mLocationEnabled = !mLocationEnabled;
        mPreferences.edit().putBoolean("location_enabled", mLocationEnabled).apply();
        updateLocationButton();
    }

    private void updateLocationButton() {
        final FragmentActivity activity = getActivity();
        // Only a MainActivity host is told the new state; with any other host, only the icon
        // changes.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setLocationEnabled(mLocationEnabled);
        }
        mToggleLocationButton.setBackgroundResource(mLocationEnabled ? R.drawable.icon_location_true
                : R.drawable.icon_location_false);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.user_profile_image: {
                final Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
                // Asks the picker for a square 1:1 crop scaled to 512 by 512 pixels; the result
                // returns with REQUEST_CODE_PICK_IMAGE.
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("outputX", 512);
                intent.putExtra("outputY", 512);
                startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
                break;
            }
            case R.id.button_toggle_location: {
                toggleLocation();
                break;
            }
            case R.id.button_edit_nickname: {
                // The current account goes into the arguments so the dialog can be rebuilt after
                // recreation. The dialog is shown through the child fragment manager, which makes
                // this fragment its parent; EditNicknameTask relies on that to refresh the header.
                final EditNicknameDialogFragment df = new EditNicknameDialogFragment();
                final Bundle args = new Bundle();
                args.putParcelable("account", Utils.getCurrentAccount(getActivity()));
                df.setArguments(args);
                df.show(getChildFragmentManager(), "edit_nickname");
                break;
            }
        }
    }

    /**
     * Replaces all list padding with a bottom inset only; a call made before the fragment has an
     * activity is ignored.
     */
    public void setListBottomPadding(final int paddingBottom) {
        if (getActivity() == null) return;
        getListView().setPadding(0, 0, 0, paddingBottom);
    }

    @Override
    public boolean onLongClick(final View v) {
        switch (v.getId()) {
            case R.id.user_profile_image: {
                // Limits the system account chooser to the single listed account type;
                // alwaysPromptForAccount is true, so the chooser appears even when only one
                // account exists.
                final String[] types = {"briretor.chat.account"};
                final Intent intent = AccountManager.newChooseAccountIntent(null, null, types, true, null, null, null, null);
                startActivityForResult(intent, REQUEST_SELECT_ACCOUNT);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        }
        return false;
    }

    /**
     * Binds each AccountAction to a list_item_dashboard row; only the add-friend row can show a
     * badge.
     */
    private static class AccountActionsAdapter extends ArrayAdapter<AccountAction> {

        private boolean mBadgeVisible;

        private AccountActionsAdapter(final Context context) {
            super(context, R.layout.list_item_dashboard);
        }

        /**
         * Skips the redraw when the state is unchanged, so repeated observer callbacks with the
         * same result do not rebind the rows.
         */
        public void setAddFriendsBadgeVisible(final boolean visible) {
            if (mBadgeVisible == visible) return;
            mBadgeVisible = visible;
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final View view = super.getView(position, convertView, parent);
            final TextView text1 = (TextView) view.findViewById(android.R.id.text1);
            final View badge = view.findViewById(R.id.badge);
            final AccountAction action = getItem(position);
            text1.setText(action.title);
            // Set on every bind because convertView is recycled; otherwise a visible badge could
            // stay on a reused row.
            badge.setVisibility(action.id == ID_ADD_FRIENDS && mBadgeVisible ? View.VISIBLE : View.GONE);
            // The placeholder row is made non-interactive; onListItemClick has no case for its id
            // either.
            if (action.id == ID_DEFAULT) {
                view.setEnabled(false);
                view.setOnClickListener(null);
            }
            return view;
        }

        public void addAction(final String title, final int id) {
            add(new AccountAction(title, id));
        }
    }

    /**
     * Immutable pair of row title and action id, read directly by the adapter and the click
     * handler.
     */
    private static class AccountAction {
        private final String title;
        private final int id;

        AccountAction(final String title, final int id) {
            this.title = title;
            this.id = id;
        }
    }

    /**
     * Edits the nickname stored for the account passed in the "account" argument. OK stays
     * disabled while the field is empty, and onShow points the OK button at this fragment's
     * onClick, which runs EditNicknameTask.
     */
    public static class EditNicknameDialogFragment extends DialogFragment implements DialogInterface.OnShowListener,
            TextWatcher, View.OnClickListener {

        @NonNull
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final FragmentActivity activity = getActivity();
            final CatchChatAlertDialog.Builder builder = new CatchChatAlertDialog.Builder(activity);
            final View view = activity.getLayoutInflater().inflate(R.layout.dialog_edit_nickname, null);
            final Account account = getArguments().getParcelable("account");
            final AccountManager am = AccountManager.get(activity);
            builder.setTitle(R.string.edit_nickname);
            builder.setView(view);
            // No listener is given here; onShow attaches the real handler to the button once it
            // exists.
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setNegativeButton(android.R.string.cancel, null);
            final CatchChatAlertDialog dialog = builder.create();
            dialog.setOnShowListener(this);
            final EditText editNickname = (EditText) view.findViewById(R.id.edit_nickname);
            editNickname.addTextChangedListener(this);
            // Pre-fills the field with the nickname stored in AccountManager; onShow then sets the
            // OK button's enabled state from it.
            editNickname.setText(am.getUserData(account, "nickname"));
            return dialog;
        }

        @Override
        public void onShow(final DialogInterface dialog) {
            // The positive button is only available once the dialog is shown, so its listener and
            // initial enabled state are set here.
            if (dialog instanceof CatchChatAlertDialog) {
                final Button button = ((CatchChatAlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                button.setOnClickListener(this);
                updateOkButton();
            }
        }

        private void updateOkButton() {
            final Dialog dialog = getDialog();
            if (dialog instanceof CatchChatAlertDialog) {
                final CatchChatAlertDialog alertDialog = (CatchChatAlertDialog) dialog;
                final Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                final EditText editNickname = (EditText) alertDialog.findViewById(R.id.edit_nickname);
                // Returns without change while the dialog's views are not yet available.
                if (button == null || editNickname == null) return;
                // An empty field (length 0) disables OK, and a single character enables it.
                button.setEnabled(editNickname.length() > 0);
            }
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

        /**
         * Kept so that repeated OK taps while an update is running do not start a second request.
         */
        private EditNicknameTask mEditNicknameTask;

        @Override
        public void onClick(final View v) {
            final Context context = getActivity();
            final Dialog dialog = getDialog();
            final Bundle args = getArguments();
            if (!(dialog instanceof CatchChatAlertDialog) || context == null) return;
            final AccountManager am = AccountManager.get(context);
            if (am == null) return;
            final EditText editNickname = (EditText) ((CatchChatAlertDialog) dialog).findViewById(R.id.edit_nickname);
            final Account account = args.getParcelable("account");
            final String nickname = ParseUtils.parseString(editNickname.getText());
            // A new task starts only when there is none yet or the previous one is not running.
            if (mEditNicknameTask == null || mEditNicknameTask.getStatus() != AsyncTask.Status.RUNNING) {
                mEditNicknameTask = new EditNicknameTask(this, account, nickname);
                mEditNicknameTask.execute();
            }
        }

        /**
         * Sends the nickname to updateProfile with a null avatar on a background thread while a
         * non-cancelable progress dialog is shown.
         */
        static class EditNicknameTask extends AsyncTask<Void, Void, TaskResponse<User>> {

            private static final String FRAGMENT_TAG = "edit_nickname_progress";

            private final Account mAccount;
            private final FragmentActivity mActivity;
            private final EditNicknameDialogFragment mFragment;
            private final String mNickname;

            EditNicknameTask(final EditNicknameDialogFragment fragment, final Account account, final String nickname) {
                mFragment = fragment;
                // The activity is captured at construction and is still used after the work
                // finishes, even if the fragment has since detached.
                mActivity = mFragment.getActivity();
                mAccount = account;
                mNickname = nickname;
            }

            @Override
            protected TaskResponse<User> doInBackground(final Void... args) {
                final CatchChat catchChat = Utils.getCatchChatInstance(mActivity, mAccount);
                try {
                    // A CatchChatException is wrapped in the response rather than thrown, so
                    // onPostExecute handles both outcomes on the main thread.
                    return TaskResponse.getInstance(catchChat.updateProfile(mNickname, null));
                } catch (final CatchChatException e) {
                    return TaskResponse.getInstance(e);
                }
            }

            @Override
            protected void onPreExecute() {
                ProgressDialogFragment.show(mActivity, FRAGMENT_TAG).setCancelable(false);
            }

            @Override
            protected void onPostExecute(final TaskResponse<User> result) {
                // Finds the progress dialog from onPreExecute by its tag so it can be closed.
                final Fragment f = mActivity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
                if (f instanceof DialogFragment) {
                    ((DialogFragment) f).dismiss();
                }
                if (result.hasData()) {
                    final User user = result.getData();
                    final AccountManager am = AccountManager.get(mActivity);
                    // Both fields are stored from the user the server returned, so the local copy
                    // matches what the server accepted.
                    am.setUserData(mAccount, "avatar", user.getAvatar());
                    am.setUserData(mAccount, "nickname", user.getNickname());
                    final Fragment parentFragment = mFragment.getParentFragment();
                    // The parent is the dashboard only when the dialog was shown through its child
                    // fragment manager.
                    if (parentFragment instanceof DashboardFragment) {
                        ((DashboardFragment) parentFragment).updateAccountInfo();
                    }
                    // Dismissed only while the dialog fragment is still attached to an activity.
                    if (mFragment.getActivity() != null) {
                        mFragment.dismiss();
                    }
                } else {
                    // On failure the edit dialog stays open so the user can try again.
                    ErrorMessageDialogFragment.show(mActivity, mActivity.getString(R.string.unable_to_change_nickname_message),
                            "unable_to_change_nickname");
                    if (result.hasException()) {
                        Log.w("CatchChat", result.getException());
                    }
                }
            }
        }
    }

    /**
     * Forwards every change on the observed URIs to updateBadge; callbacks run through the
     * fragment's main-thread handler, so updating the adapter here is allowed.
     */
    private static class FriendRequestObserver extends ContentObserver {

        private final DashboardFragment mFragment;

        public FriendRequestObserver(final DashboardFragment fragment) {
            // Reads mHandler, which onActivityCreated sets before it constructs this observer.
            super(fragment.getHandler());
            mFragment = fragment;
        }

        @Override
        public void onChange(final boolean selfChange) {
            mFragment.updateBadge();
        }
    }

    private Handler getHandler() {
        return mHandler;
    }

    /**
     * Uploads the picked image, then sets the profile avatar to the uploaded URL with a null
     * nickname. Results are handled like EditNicknameTask, but this task refreshes the dashboard
     * directly.
     */
    static class EditAvatarTask extends AsyncTask<Void, Void, TaskResponse<User>> {

        private static final String FRAGMENT_TAG = "edit_nickname_progress";

        private final Account mAccount;
        private final FragmentActivity mActivity;
        private final DashboardFragment mFragment;
        private final Uri mAvatar;

        EditAvatarTask(final DashboardFragment fragment, final Account account, final Uri avatar) {
            mFragment = fragment;
            mActivity = mFragment.getActivity();
            mAccount = account;
            mAvatar = avatar;
        }

        @Override
        protected void onPreExecute() {
            // Shown on the main thread before doInBackground starts, and closed by tag in
            // onPostExecute.
            final DialogFragment df = ProgressDialogFragment.show(mActivity, FRAGMENT_TAG);
            df.setCancelable(false);
        }

        @Override
        protected void onPostExecute(final TaskResponse<User> result) {
            final Fragment f = mActivity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            if (f instanceof DialogFragment) {
                ((DialogFragment) f).dismiss();
            }
            if (result.hasData()) {
                final User user = result.getData();
                final AccountManager am = AccountManager.get(mActivity);
                am.setUserData(mAccount, "avatar", user.getAvatar());
                am.setUserData(mAccount, "nickname", user.getNickname());
                // Called directly because the task holds the dashboard itself.
                mFragment.updateAccountInfo();
            } else {
                ErrorMessageDialogFragment.show(mActivity, mActivity.getString(R.string.unable_to_change_avatar_message),
                        "unable_to_change_avatar");
                if (result.hasException()) {
                    Log.w("CatchChat", result.getException());
                }
            }
        }

        @Override
        protected TaskResponse<User> doInBackground(final Void... args) {
            final CatchChat catchChat = Utils.getCatchChatInstance(mActivity, mAccount);
            try {
                // The Uri's path is opened as a local file; if no file exists at that path, the
                // FileNotFoundException is reported the same way as a server error.
                final File file = new File(mAvatar.getPath());
                final String name = file.getName();
                final String mimeType = Utils.getImageMimeType(mActivity, mAvatar);
                final FileInputStream in = new FileInputStream(file);
                final String avatarUrl;
                try {
                    avatarUrl = Utils.uploadAvatar(catchChat, name, in, mimeType);
                } finally {
                    Utils.closeSilently(in);
                }
                // Two server calls run in sequence: the upload returns a URL and updateProfile
                // then stores it; a failure in either returns its exception in the response.
                return TaskResponse.getInstance(catchChat.updateProfile(null, avatarUrl));
            } catch (final CatchChatException e) {
                return TaskResponse.getInstance(e);
            } catch (final FileNotFoundException e) {
                return TaskResponse.getInstance(e);
            }
        }

    }

}
