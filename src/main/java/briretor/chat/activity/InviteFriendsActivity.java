/*
 * Screen for finding and inviting friends. It shows one list that merges a username search header,
 * a set of action rows and, when enabled, a section of suggested users loaded in the background.
 * Content observers are active between onStart and onStop; they refresh the unread friend-request
 * badge and mark which suggestions are already friends. A dialog asks once whether contacts may be
 * used and saves the answer in shared preferences, and the action rows are rebuilt from that flag.
 * Tapping an action row opens another activity or a share flow; tapping a suggestion's add control
 * starts an add-friend task or opens a removal dialog.
 */
package briretor.chat.activity;

import android.accounts.Account;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import briretor.chat.CatchChatApplication;
import briretor.chat.Constants;
import briretor.chat.R;
import briretor.chat.adapter.ArrayAdapter;
import briretor.chat.adapter.iface.IUsersAdapter;
import briretor.chat.api.User;
import briretor.chat.api.UserSuggestion;
import briretor.chat.fragment.AddFriendDialogFragment;
import briretor.chat.fragment.RemoveFriendsDialogFragment;
import briretor.chat.loader.UserSuggestionsLoader;
import briretor.chat.model.ParcelableUser;
import briretor.chat.provider.CatchChatDataStore;
import briretor.chat.service.BackgroundOperationService;
import briretor.chat.util.ArrayUtils;
import briretor.chat.util.ImageLoaderWrapper;
import briretor.chat.util.ParseUtils;
import briretor.chat.util.ThemeUtils;
import briretor.chat.util.Utils;
import briretor.chat.util.task.BaseAddFriendTask;

import com.commonsware.cwac.merge.MergeAdapter;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.EmailHandler;
import com.umeng.socialize.sso.SmsHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own click, text, editor-action, loader and add-friend listener, so most UI
 * events arrive at methods of this class.
 */
public class InviteFriendsActivity extends BaseThemedFragmentActivity implements Constants,
        AdapterView.OnItemClickListener, View.OnClickListener, TextWatcher, TextView.OnEditorActionListener,
        AddFriendDialogFragment.Callback, LoaderManager.LoaderCallbacks<List<UserSuggestion>>,
        IUsersAdapter.OnAddFriendClickListener {

    /**
     * Row identifiers stored in InviteFriendAction.id and matched in onItemClick. Only the
     * friend-request row can show the unread badge.
     */
    private static final int ACTION_ID_FRIEND_REQUEST = 1;
    private static final int ACTION_ID_CONTACT_FRIENDS = 2;
    private static final int ACTION_ID_INVITE_FRIENDS = 3;
    private static final int ACTION_ID_SHARE_CATCHCHAT = 4;
    /**
     * Joins the header views and both adapters into one list. Positions seen in onItemClick are
     * positions in this merged list, so the owning section is found through
     * mAdapter.getAdapter(position).
     */
    private MergeAdapter mAdapter;
    private ActionsAdapter mActionsAdapter;
    private FriendSuggestionsAdapter mFriendSuggestionsAdapter;
    private View mProgressView;
    private ListView mListView;
    private View mSearchUsersButton;
    private TextView mEditUsersSearch;
    /**
     * Cached by getSharedPreferences() on first use.
     */
    private SharedPreferences mPreferences;
    /**
     * Created on the UI thread before the observers, because both observers pass it to
     * ContentObserver, which then runs onChange on this thread.
     */
    private Handler mHandler;
    private UMSocialService mSocialService;
    /**
     * The most recently started add-friend task. It is kept so a second add cannot start while
     * this one is still running.
     */
    private BaseAddFriendTask mAddFriendTask;
    private FriendsObserver mFriendsObserver;
    private FriendRequestObserver mFriendRequestObserver;

    @Override
    protected void onStart() {
        // Observers are registered with notifyForDescendants true. The request observer watches
        // two URIs, so the badge updates when requests change and also when their read state
        // changes.
        super.onStart();
        final ContentResolver cr = getContentResolver();
        cr.registerContentObserver(CatchChatDataStore.Friends.CONTENT_URI, true, mFriendsObserver);
        cr.registerContentObserver(CatchChatDataStore.FriendRequests.CONTENT_URI, true, mFriendRequestObserver);
        cr.registerContentObserver(CatchChatDataStore.ReadFriendRequestIds.CONTENT_URI, true, mFriendRequestObserver);
        // Changes made while the activity was stopped were not observed, so both values are
        // refreshed here directly.
        updateBadge();
        updateAddedFriends();
    }

    @Override
    protected void onStop() {
        // Observers are removed before super.onStop(), which pairs them with the registration in
        // onStart.
        final ContentResolver cr = getContentResolver();
        cr.unregisterContentObserver(mFriendRequestObserver);
        cr.unregisterContentObserver(mFriendsObserver);
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        mFriendRequestObserver = new FriendRequestObserver(this);
        mFriendsObserver = new FriendsObserver(this);

        setProgressBarIndeterminateVisibility(false);
        mSocialService = UMServiceFactory.getUMSocialService(getPackageName());
        // setContentView triggers onContentChanged, which assigns mListView and mProgressView;
        // those must be set before mListView is used below.
        setContentView(R.layout.activity_invite_friends);
        mAdapter = new MergeAdapter();
        final View searchFriendsHeader = View.inflate(this, R.layout.list_header_add_friend, null);
        final TextView friendsSuggestionsHeader = (TextView) View.inflate(this, R.layout.list_item_section_header, null);
        friendsSuggestionsHeader.setText(R.string.you_may_know);
        mFriendSuggestionsAdapter = new FriendSuggestionsAdapter(this);
        mFriendSuggestionsAdapter.setOnAddFriendClickListener(this);
        // The order of the add calls fixes the merged positions: search header first, then action
        // rows, then the optional section header and suggestions.
        mAdapter.addView(searchFriendsHeader);
        mActionsAdapter = new ActionsAdapter(this);
        mAdapter.addAdapter(mActionsAdapter);
        final SharedPreferences preferences = getSharedPreferences();
        if (Utils.hasFriendSuggestion()) {
            mAdapter.addView(friendsSuggestionsHeader);
            mAdapter.addAdapter(mFriendSuggestionsAdapter);
        }
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mSearchUsersButton = searchFriendsHeader.findViewById(R.id.search_users);
        mEditUsersSearch = (TextView) searchFriendsHeader.findViewById(R.id.edit_search_username);
        mSearchUsersButton.setOnClickListener(this);
        mEditUsersSearch.addTextChangedListener(this);
        mEditUsersSearch.setOnEditorActionListener(this);

        // The share text includes the current account's username. The same string is used as
        // content and title for both the chat and the moments media.
        final ParcelableUser user = ParcelableUser.createFromAccount(this, getAccount());
        final String text = getString(R.string.catchchat_share_template, user.getUsername());
        mSocialService.setShareContent(text);
        final UMImage image = new UMImage(this, R.raw.catchchat_logo);

        final WeiXinShareContent wechatMedia = new WeiXinShareContent();
        wechatMedia.setShareContent(text);
        wechatMedia.setTitle(text);
        wechatMedia.setShareImage(image);
        wechatMedia.setTargetUrl("http://share.example/");
        mSocialService.setShareMedia(wechatMedia);
        final CircleShareContent circleMedia = new CircleShareContent();
        circleMedia.setShareContent(text);
        circleMedia.setTitle(text);
        circleMedia.setShareImage(image);
        circleMedia.setTargetUrl("http://share.example/");
        mSocialService.setShareMedia(circleMedia);
        mSocialService.setShareImage(image);

        // Registers the targets the share panel offers: two chat handlers (the second posts to
        // moments via setToCircle), SMS, email, and two app platforms.
        final SocializeConfig socializeConfig = mSocialService.getConfig();

        final UMWXHandler umwxHandler = new UMWXHandler(this, "YOUR_WECHAT_APP_ID");
        socializeConfig.addCustomPlatform(umwxHandler.build());

        final UMWXHandler umwxMomentsHandler = new UMWXHandler(this, "YOUR_WECHAT_APP_ID");
        umwxMomentsHandler.setToCircle(true);
        socializeConfig.addCustomPlatform(umwxMomentsHandler.build());

        socializeConfig.addCustomPlatform(new SmsHandler().build());
        socializeConfig.addCustomPlatform(new EmailHandler().build());

        socializeConfig.supportAppPlatform(this, SHARE_MEDIA.FACEBOOK, "facebook", true);
        socializeConfig.supportAppPlatform(this, SHARE_MEDIA.TWITTER, "twitter", true);

        // Sets the initial button state, since no text-change callback has fired yet.
        updateSearchButton();
        // Loader id 0 with this activity as callbacks; onCreateLoader turns the title-bar spinner
        // on.
        getSupportLoaderManager().initLoader(0, null, this);

        // Every dialog outcome writes this key, so the prompt appears only while the key is
        // absent, and only once: after a rotation the restored prompt is still there.
        if (!preferences.contains("allow_contacts_access") && getSupportFragmentManager()
                .findFragmentByTag(ContactsAccessConfirmDialogFragment.FRAGMENT_TAG) == null) {
            final ContactsAccessConfirmDialogFragment df = new ContactsAccessConfirmDialogFragment();
            // Because the dialog is not cancelable, back and outside touches do not close it, so
            // the user must press a button and onClick runs.
            df.setCancelable(false);
            df.show(getSupportFragmentManager(), ContactsAccessConfirmDialogFragment.FRAGMENT_TAG);
        }
        // Builds the action rows from the stored flag. While the key is absent the flag reads as
        // false, so the contacts row is hidden until the dialog answers.
        initActions();
    }

    @Override
    protected void onTitleChanged(final CharSequence title, final int color) {
        super.onTitleChanged(title, color);
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setLogo(ThemeUtils.createActionBarTitleLogo(this, title));
        }
    }

    /**
     * Clears and refills the rows in a fixed order: requests, contacts (only if allowed), invite,
     * share. The dialog calls this again after saving its answer. Example: flag false gives 3
     * rows, true gives 4.
     */
    private void initActions() {
        final SharedPreferences preferences = getSharedPreferences();
        mActionsAdapter.clear();
        final boolean allowContactsAccess = preferences.getBoolean("allow_contacts_access", false);
        mActionsAdapter.addAction(ACTION_ID_FRIEND_REQUEST, R.drawable.ic_add_friend_new, R.drawable.bg_social_request,
                R.string.new_friends, R.string.new_friends_summary);
        if (allowContactsAccess) {
            mActionsAdapter.addAction(ACTION_ID_CONTACT_FRIENDS, R.drawable.ic_add_friend_contact,
                    R.drawable.bg_social_contact,
                    R.string.contacts, R.string.contact_friends_summary);
        }
        mActionsAdapter.addAction(ACTION_ID_INVITE_FRIENDS, R.drawable.ic_add_friend_wechat, R.drawable.bg_social_wechat,
                R.string.send_invite, R.string.send_wechat_invite_summary);
        mActionsAdapter.addAction(ACTION_ID_SHARE_CATCHCHAT, R.drawable.ic_add_friend_share,
                R.drawable.bg_social_share, R.string.share,
                R.string.share_catchchat_summary);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // Called by the framework whenever the content view is set; both views are found by
        // framework ids in the layout.
        mListView = (ListView) findViewById(android.R.id.list);
        mProgressView = findViewById(android.R.id.progress);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the home button finishes the activity, but true is returned for every item, so all
        // selections are treated as handled.
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }
        }
        return true;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Header views belong to neither adapter type, so clicks on them fall through both
        // branches and do nothing.
        final ListAdapter adapter = mAdapter.getAdapter(position);
        final Object item = mAdapter.getItem(position);
        if (adapter instanceof ActionsAdapter) {
            if (item instanceof InviteFriendAction) {
                final InviteFriendAction action = (InviteFriendAction) item;
                switch (action.id) {
                    // Marks every current request for this account as read, then opens the
                    // requests screen. The writes go to the URI that FriendRequestObserver
                    // watches, which is how the badge gets recomputed.
                    case ACTION_ID_FRIEND_REQUEST: {
                        final String accountId = Utils.getAccountId(this, Utils.getCurrentAccount(this));
                        final String where = String.format(Locale.ROOT, "%s = ?", "account_id");
                        final String[] whereArgs = new String[]{accountId};
                        final ContentResolver contentResolver = getContentResolver();
                        final Cursor cursor = contentResolver.query(CatchChatDataStore.FriendRequests.CONTENT_URI,
                                CatchChatDataStore.FriendRequests.COLUMNS, where, whereArgs, null);
                        // Deleting first replaces the set instead of adding to it. Example: with 3
                        // pending requests, each open leaves exactly 3 read rows for the account,
                        // however many times the row is tapped.
                        contentResolver.delete(CatchChatDataStore.ReadFriendRequestIds.CONTENT_URI, where, whereArgs);
                        // On an empty cursor isAfterLast() is already true after moveToFirst(), so
                        // the loop runs zero times.
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            final ContentValues readValues = new ContentValues();
                            readValues.put("account_id", accountId);
                            readValues.put("user_id", cursor.getString(cursor.getColumnIndex("user_id")));
                            contentResolver.insert(CatchChatDataStore.ReadFriendRequestIds.CONTENT_URI, readValues);
                            cursor.moveToNext();
                        }
                        cursor.close();
                        final Intent intent = new Intent(this, FriendsRequestActivity.class);
                        intent.putExtra("account", getAccount());
                        startActivity(intent);
                        break;
                    }
                    case ACTION_ID_CONTACT_FRIENDS: {
                        final Account account = getAccount();
                        final Intent intent = new Intent(this, ContactFriendsActivity.class);
                        intent.putExtra("account", account);
                        startActivity(intent);
                        break;
                    }
                    case ACTION_ID_INVITE_FRIENDS: {
                        // Posts straight to the chat platform with the media set up in onCreate,
                        // without showing the share panel.
                        mSocialService.postShare(this, SHARE_MEDIA.WEIXIN, null);
                        break;
                    }
                    case ACTION_ID_SHARE_CATCHCHAT: {
                        // Chooses between the social SDK's share panel and the system chooser
                        // built below.
                        if (Utils.shouldUseSocialSDK()) {
                            mSocialService.openShare(this, null);
                        } else {
                            final ParcelableUser user = ParcelableUser.createFromAccount(this, getAccount());
                            final String text = getString(R.string.catchchat_share_template, user.getUsername());
                            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("image/*");
                            shareIntent.putExtra("Kdescription", text);
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            try {
                                // EXTRA_STREAM needs a file that other apps can read, so the raw
                                // logo is copied to a temp PNG. If getExternalCacheDir() returns
                                // null, createTempFile uses the system temp directory instead.
                                final File file = File.createTempFile("catchchat_share", ".png", getExternalCacheDir());
                                final InputStream is = getResources().openRawResource(R.raw.catchchat_logo);
                                FileOutputStream os = null;
                                try {
                                    os = new FileOutputStream(file);
                                    IoUtils.copyStream(is, os, null);
                                } finally {
                                    IoUtils.closeSilently(os);
                                    IoUtils.closeSilently(is);
                                }
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                            } catch (IOException e) {
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Utils.getFileUri("logo"));
                            }
                            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_catchchat)));
                        }
                        break;
                    }
                }
            }
        } else if (adapter instanceof FriendSuggestionsAdapter) {

        }
    }

    @Override
    public void onClick(final View v) {
        // The two nav ids come from views in the layout; search_users is the header button whose
        // enabled state updateSearchButton controls.
        switch (v.getId()) {
            case R.id.icon_nav_back: {
                super.onBackPressed();
                break;
            }
            case R.id.icon_nav_close: {
                finish();
                break;
            }
            case R.id.search_users: {
                openUsersSearch();
                break;
            }
        }
    }

    /**
     * Every screen opened from here receives this same account extra. It is null when the
     * launching intent did not supply one.
     */
    private Account getAccount() {
        return getIntent().getParcelableExtra("account");
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // Re-checks validity on every edit, so the button always matches the current text.
        updateSearchButton();

    }

    @Override
    public void afterTextChanged(final Editable s) {

    }

    /**
     * Invalid text disables the button and dims it to half opacity. Example: valid text gives
     * alpha 1 and enabled, invalid gives 0.5 and disabled.
     */
    private void updateSearchButton() {
        final boolean usernameValid = Utils.isValidUsername(mEditUsersSearch.getText());
        mSearchUsersButton.setEnabled(usernameValid);
        mSearchUsersButton.setAlpha(usernameValid ? 1 : 0.5f);
    }

    /**
     * Shows exactly one of the list and the progress view.
     */
    private void setListShown(final boolean shown) {
        mListView.setVisibility(shown ? View.VISIBLE : View.GONE);
        mProgressView.setVisibility(shown ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        // Only the IME search action is handled. Returning false for other actions leaves them to
        // default handling.
        switch (actionId) {
            case EditorInfo.IME_ACTION_SEARCH: {
                openUsersSearch();
                return true;
            }
        }
        return false;
    }

    /**
     * Entered from both the button and the keyboard action. The keyboard path does not check
     * isValidUsername; it only rejects an empty query.
     */
    private void openUsersSearch() {
        final String query = ParseUtils.parseString(mEditUsersSearch.getText());
        if (!TextUtils.isEmpty(query)) {
            // Clearing the field also fires onTextChanged, which disables the button again before
            // the next screen opens.
            mEditUsersSearch.setText(null);
            final Intent intent = new Intent(this, UsersSearchActivity.class);
            intent.putExtra("query", query);
            intent.putExtra("account", getAccount());
            startActivity(intent);
        }
    }

    @Override
    public void onFriendAdded(final Account account, final User user) {

    }

    @Override
    public void onAddFriendCancelled(final Account account, final User user) {

    }

    @Override
    public void onFriendAddFailed(final Account account, final User user) {

    }

    @Override
    public Loader<List<UserSuggestion>> onCreateLoader(final int id, final Bundle args) {
        // The spinner stays on until onLoadFinished turns it off.
        setProgressBarIndeterminateVisibility(true);
        return new UserSuggestionsLoader(this, getAccount());
    }

    @Override
    public void onLoadFinished(final Loader<List<UserSuggestion>> loader, final List<UserSuggestion> data) {
        // A null result keeps the previous suggestions instead of clearing them, but the spinner
        // is turned off either way.
        if (data != null) {
            mFriendSuggestionsAdapter.clear();
            mFriendSuggestionsAdapter.addAll(data);
        }
        setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onLoaderReset(final Loader<List<UserSuggestion>> loader) {

    }

    /**
     * Opens the private "preferences" file once and caches it. The dialog fragment reaches the
     * same instance through the activity.
     */
    private SharedPreferences getSharedPreferences() {
        return mPreferences != null ? mPreferences : (mPreferences = getSharedPreferences("preferences",
                Context.MODE_PRIVATE));
    }

    private void updateBadge() {
        // Called from onStart and on every change FriendRequestObserver sees. The adapter repaints
        // only when the count actually changes.
        mActionsAdapter.setUnreadFriendRequestCount(Utils.getUnreadFriendRequestsCount(this, getAccount()));
    }

    private Handler getHandler() {
        return mHandler;
    }

    @Override
    public void onAddFriendClick(final int position, final boolean added) {
        final User user = mFriendSuggestionsAdapter.getItem(position);
        if (!added) {
            if (mAddFriendTask == null || mAddFriendTask.getStatus() != AsyncTask.Status.RUNNING) {
                mAddFriendTask = new BaseAddFriendTask(this, getAccount(), user);
                mAddFriendTask.execute();
            }
        } else {
            final ArrayList<ParcelableUser> users = new ArrayList<>();
            users.add(new ParcelableUser(user));
            RemoveFriendsDialogFragment.show(getSupportFragmentManager(), getAccount(), users);
        }
    }

    private void updateAddedFriends() {
        // Called from onStart and on every friends change. The first call also makes the add
        // controls visible, since they stay hidden while the id list is null.
        mFriendSuggestionsAdapter.setAddedFriendIds(Utils.getFriendIds(this, getAccount()));
    }

    /**
     * Asks whether contacts may be used. Every outcome writes "allow_contacts_access" and rebuilds
     * the action rows, and it must be attached to an InviteFriendsActivity because getActivity()
     * is cast to that type.
     */
    public static final class ContactsAccessConfirmDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

        public static final String FRAGMENT_TAG = "contacts_access_confirm";

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.contacts_access_confirm_message);
            builder.setPositiveButton(android.R.string.ok, this);
            builder.setNegativeButton(android.R.string.cancel, this);
            return builder.create();
        }

        @Override
        public void onCancel(final DialogInterface dialog) {
            final InviteFriendsActivity activity = (InviteFriendsActivity) getActivity();
            final SharedPreferences preferences = activity.getSharedPreferences();
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("allow_contacts_access", false);
            editor.apply();
            activity.initActions();
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            final boolean allowAccess;
            // Only the positive button grants access; the negative button and any other value
            // store false.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    allowAccess = true;
                    break;
                }
                default: {
                    allowAccess = false;
                    break;
                }
            }
            final InviteFriendsActivity activity = (InviteFriendsActivity) getActivity();
            final SharedPreferences preferences = activity.getSharedPreferences();
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("allow_contacts_access", allowAccess);
            editor.apply();
            // Granting access also starts a background refresh of the contact friends list for the
            // account.
            if (allowAccess) {
                BackgroundOperationService.refreshContactFriendsList(activity, activity.getAccount());
            }
            // Rebuilds the rows so the contacts action appears or disappears at once, matching the
            // value just saved.
            activity.initActions();
        }
    }

    /**
     * Action rows whose item layout holds an icon, title, summary and an unread-count view.
     */
    private static class ActionsAdapter extends ArrayAdapter<InviteFriendAction> {

        private int mUnreadFriendRequestCount;

        public ActionsAdapter(final Context context) {
            super(context, R.layout.list_item_invite_friend_action);
        }

        private void addAction(final int id, final int icon, final int background, final int title, final int summary) {
            add(new InviteFriendAction(id, icon, background, title, summary));
        }

        public void setUnreadFriendRequestCount(int count) {
            // Skips notifyDataSetChanged when the count has not changed, which avoids repainting
            // the list on every observer callback.
            if (mUnreadFriendRequestCount != count) {
                mUnreadFriendRequestCount = count;
                notifyDataSetChanged();
            }
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final View view = super.getView(position, convertView, parent);
            final InviteFriendAction item = getItem(position);
            final ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
            final TextView title = (TextView) view.findViewById(android.R.id.title);
            final TextView summary = (TextView) view.findViewById(android.R.id.summary);
            final TextView requestCount = (TextView) view.findViewById(R.id.unread_friend_request);
            icon.setImageResource(item.icon);
            icon.setBackgroundResource(item.background);
            title.setText(item.title);
            summary.setText(item.summary);
            // The badge shows only on the friend-request row and only for a positive count.
            // Example: count 0 hides it, count 5 shows "5"; other rows always hide it.
            requestCount.setVisibility(item.id == ACTION_ID_FRIEND_REQUEST && mUnreadFriendRequestCount > 0 ? View.VISIBLE : View
                    .GONE);
            requestCount.setText(String.valueOf(mUnreadFriendRequestCount));
            return view;
        }
    }


    /**
     * Suggested users, each with an add control. Clicks on that control are turned into
     * onAddFriendClick calls on the listener.
     */
    private static class FriendSuggestionsAdapter extends ArrayAdapter<UserSuggestion> implements IUsersAdapter, View.OnClickListener {

        private String[] mAddedFriendIds;
        private final ImageLoaderWrapper mImageLoader;
        private final Resources mResources;
        private OnAddFriendClickListener mOnAddFriendClickListener;

        public FriendSuggestionsAdapter(final Context context) {
            super(context, R.layout.list_item_user_suggestion);
            mImageLoader = CatchChatApplication.getInstance(context).getImageLoaderWrapper();
            mResources = context.getResources();
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final View view = super.getView(position, convertView, parent);
            final UserSuggestion item = getItem(position);
            final ImageView profileImageView = (ImageView) view.findViewById(R.id.user_profile_image);
            final TextView nameView = (TextView) view.findViewById(R.id.user_name);
            final TextView summaryView = (TextView) view.findViewById(R.id.user_summary);
            final View addFriendView = view.findViewById(R.id.user_add_friend);
            // Falls back to the username when the nickname is empty.
            nameView.setText(TextUtils.isEmpty(item.getNickname()) ? item.getUsername() : item.getNickname());
            final int mutualCount = item.getMutual();
            // The mutual-friend count both selects the plural form and fills it. Example: 1 uses
            // the singular form, 3 the plural with "3".
            summaryView.setText(mResources.getQuantityString(R.plurals.Nfriends_in_common, mutualCount, mutualCount));
            mImageLoader.displayProfileImage(item, profileImageView);

            // A null id array means friends are not known yet, so the control stays hidden rather
            // than showing a wrong state.
            addFriendView.setVisibility(mAddedFriendIds != null ? View.VISIBLE : View.GONE);
            if (mAddedFriendIds != null) {
                // Activated means the suggested user is already a friend; onClick later passes
                // this state on as the added flag.
                addFriendView.setActivated(ArrayUtils.contains(mAddedFriendIds, item.getId()));
            }
            // The position is stored on the view at bind time, because recycled views are rebound
            // and the click must refer to the row currently shown.
            addFriendView.setTag(position);
            addFriendView.setOnClickListener(this);
            return view;
        }

        @Override
        public void setAddedFriendIds(final String[] ids) {
            // Replaces the whole array and repaints, so activation states follow the latest
            // friends list.
            mAddedFriendIds = ids;
            notifyDataSetChanged();
        }

        @Override
        public void setOnAddFriendClickListener(final OnAddFriendClickListener listener) {
            mOnAddFriendClickListener = listener;
        }


        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.user_add_friend: {
                    final Object tag = v.getTag();
                    // Ignores clicks when no listener is set or the tag is not an Integer
                    // position.
                    if (tag instanceof Integer && mOnAddFriendClickListener != null) {
                        mOnAddFriendClickListener.onAddFriendClick((Integer) tag, v.isActivated());
                    }
                    break;
                }
            }
        }
    }

    /**
     * Holds a row's identifier and its icon, background, title and summary resource ids as passed
     * to addAction.
     */
    private static class InviteFriendAction {

        private final int id;
        private final int icon;
        private final int background;
        private final int title;
        private final int summary;

        InviteFriendAction(final int id, final int icon, final int background, final int title, final int summary) {
            this.id = id;
            this.icon = icon;
            this.background = background;
            this.title = title;
            this.summary = summary;
        }
    }

    /**
     * Refreshes the added-friend ids on any change under the friends URI, running on the
     * activity's handler thread.
     */
    private static class FriendsObserver extends ContentObserver {
        private final InviteFriendsActivity mActivity;

        public FriendsObserver(final InviteFriendsActivity activity) {
            super(activity.getHandler());
            mActivity = activity;
        }

        @Override
        public void onChange(final boolean selfChange) {
            mActivity.updateAddedFriends();
        }
    }

    /**
     * Registered on both the friend-requests and the read-request-ids URIs; any change on either
     * recounts the unread badge.
     */
    private static class FriendRequestObserver extends ContentObserver {
        private final InviteFriendsActivity mActivity;

        public FriendRequestObserver(final InviteFriendsActivity activity) {
            super(activity.getHandler());
            mActivity = activity;
        }

        @Override
        public void onChange(final boolean selfChange) {
            mActivity.updateBadge();
        }
    }
}
