/*
 * Builds one list of three sections: app users found in the phone contacts who are not yet friends
 * of the account, the most-contacted phone contacts, and every contact with a phone number. Each
 * section has its own cursor loader, and the loaders start only when the "allow_contacts_access"
 * preference is true. Tapping a user row opens the add-friend dialog. Tapping a contact row opens
 * an SMS chooser with a share text carrying the account's username. While the activity is started,
 * a content observer on the friends table pushes the current friend ids into the friends adapter
 * so each row's add/remove button matches the table.
 */
package briretor.chat.activity;

import android.accounts.Account;
import android.app.ActionBar;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import briretor.chat.Constants;
import briretor.chat.R;
import briretor.chat.adapter.ContactFriendsListAdapter;
import briretor.chat.adapter.CursorContactsListAdapter;
import briretor.chat.adapter.iface.IUsersAdapter;
import briretor.chat.api.User;
import briretor.chat.fragment.AddFriendDialogFragment;
import briretor.chat.fragment.RemoveFriendsDialogFragment;
import briretor.chat.model.ContactFriend;
import briretor.chat.model.ParcelableUser;
import briretor.chat.provider.CatchChatDataStore;
import briretor.chat.service.BackgroundOperationService;
import briretor.chat.util.ThemeUtils;
import briretor.chat.util.Utils;
import briretor.chat.util.task.BaseAddFriendTask;

import com.commonsware.cwac.merge.MergeAdapter;

import java.util.ArrayList;
import java.util.Locale;

import org.mariotaku.querybuilder.Columns;
import org.mariotaku.querybuilder.Expression;
import org.mariotaku.querybuilder.SQLQueryBuilder;
import org.mariotaku.querybuilder.Table;
import org.mariotaku.querybuilder.query.SQLSelectQuery;

public class ContactFriendsActivity extends BaseThemedFragmentActivity implements Constants,
        ListView.OnItemClickListener, IUsersAdapter.OnAddFriendClickListener {

    /**
     * Loader ids only need to differ from one another inside this activity's LoaderManager; each
     * id is paired with its own callback class in onCreate.
     */
    private static final int LOADER_ID_CLOSE_CONTACTS = 2;
    private static final int LOADER_ID_CONTACTS = 1;
    private static final int LOADER_ID_CONTACT_FRIENDS = 3;

    private ListView mListView;
    private View mProgressView;

    private MergeAdapter mAdapter;
    private CursorContactsListAdapter mCloseContactsAdapter;
    private CursorContactsListAdapter mContactsAdapter;
    private ContactFriendsListAdapter mFriendsAdapter;

    private SharedPreferences mPreferences;
    private FriendsObserver mFriendsObserver;
    private BaseAddFriendTask mAddFriendTask;
    private Handler mHandler;

    /**
     * The friend-row button reports whether the user is already added: not added starts an add
     * task, added opens the removal dialog for that user.
     */
    @Override
    public void onAddFriendClick(int position, boolean added) {
        final User user = mFriendsAdapter.getItem(position);
        if (!added) {
            // Only one add task runs at a time; taps made while the previous task is RUNNING are
            // ignored rather than queued.
            if (mAddFriendTask == null || mAddFriendTask.getStatus() != AsyncTask.Status.RUNNING) {
                mAddFriendTask = new BaseAddFriendTask(this, getAccount(), user);
                mAddFriendTask.execute();
            }
        } else {
            // The removal dialog takes a list, so the single user is wrapped in a one-element
            // list.
            final ArrayList<ParcelableUser> users = new ArrayList<>();
            users.add(new ParcelableUser(user));
            RemoveFriendsDialogFragment.show(getSupportFragmentManager(), getAccount(), users);
        }
    }

    /**
     * setContentView calls back into this method, so the list and progress views are looked up
     * here and are ready before onCreate continues.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        mListView = (ListView) findViewById(android.R.id.list);
        mProgressView = findViewById(android.R.id.progress);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        mPreferences = getSharedPreferences("preferences", MODE_PRIVATE);
        // Must come before the adapter setup below, because it is what assigns mListView through
        // onContentChanged.
        setContentView(R.layout.activity_invite_friends);
        final boolean allowContactsAccess = mPreferences.getBoolean("allow_contacts_access", false);

        // The order of addView/addAdapter calls fixes the section order on screen: friends header
        // and rows, then close-contacts header and rows, then all-contacts header and rows.
        mAdapter = new MergeAdapter();
        mFriendsAdapter = new ContactFriendsListAdapter(this);
        mCloseContactsAdapter = new CursorContactsListAdapter(this, 12);
        mContactsAdapter = new CursorContactsListAdapter(this);
        final TextView catchChatFriendsHeader = (TextView) View.inflate(this, R.layout.list_item_section_header, null);
        final TextView closeContactsHeader = (TextView) View.inflate(this, R.layout.list_item_section_header, null);
        final TextView contactFriendsHeader = (TextView) View.inflate(this, R.layout.list_item_section_header, null);
        contactFriendsHeader.setText(R.string.friends_in_contacts);
        closeContactsHeader.setText(R.string.close_friends);
        catchChatFriendsHeader.setText(R.string.friends_in_catchchat);
        mAdapter.addView(catchChatFriendsHeader);
        mAdapter.addAdapter(mFriendsAdapter);
        mAdapter.addView(closeContactsHeader);
        mAdapter.addAdapter(mCloseContactsAdapter);
        mAdapter.addView(contactFriendsHeader);
        mAdapter.addAdapter(mContactsAdapter);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mFriendsAdapter.setOnAddFriendClickListener(this);
        // Created after mHandler is set, because the observer's constructor takes its handler from
        // getHandler(); it is only registered later, in onStart.
        mFriendsObserver = new FriendsObserver(this);
        // Seeds the added-friend ids before any loader delivers rows, so the first rows drawn
        // already show the correct button state.
        updateAddedFriendIds();

        // Without contact access none of the three loaders is started, so the adapters never
        // receive a cursor from this activity.
        if (allowContactsAccess) {
            final LoaderManager lm = getSupportLoaderManager();
            lm.initLoader(LOADER_ID_CONTACT_FRIENDS, null, new ContactFriendsCallback(this));
            lm.initLoader(LOADER_ID_CLOSE_CONTACTS, null, new CloseContactsCallback(this));
            lm.initLoader(LOADER_ID_CONTACTS, null, new ContactsCallback(this));

            // The "refresh" intent extra asks the background service to rebuild the contact
            // friends list once on open; this only happens when contact access is allowed.
            if (getIntent().getBooleanExtra("refresh", false)) {
                BackgroundOperationService.refreshContactFriendsList(this, getAccount());
            }
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setLogo(ThemeUtils.createActionBarTitleLogo(this, title));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contact_friends, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem itemRefresh = menu.findItem(R.id.refresh);
        if (itemRefresh != null) {
            // The refresh item follows the same preference as the loaders: it is hidden and
            // disabled unless contact access is allowed.
            final boolean available = mPreferences.getBoolean("allow_contacts_access", false);
            itemRefresh.setEnabled(available);
            itemRefresh.setVisible(available);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }
            case R.id.refresh: {
                BackgroundOperationService.refreshContactFriendsList(this, getAccount());
                break;
            }
        }
        // Returns true for every item id, including ids neither case handles.
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        final ContentResolver cr = getContentResolver();
        // The observer is registered with descendants enabled, so a change to any URI under the
        // friends content URI triggers it; it is unregistered in onStop, so updates only arrive
        // while the activity is started.
        cr.registerContentObserver(CatchChatDataStore.Friends.CONTENT_URI, true, mFriendsObserver);
        // Re-reads friend ids on every start, which catches changes made while the observer was
        // unregistered.
        updateAddedFriends();
    }

    @Override
    protected void onStop() {
        final ContentResolver cr = getContentResolver();
        cr.unregisterContentObserver(mFriendsObserver);
        super.onStop();
    }

    /**
     * The "account" intent extra takes priority; Utils.getCurrentAccount is used only when the
     * extra is absent.
     */
    public Account getAccount() {
        Account account = getIntent().getParcelableExtra("account");
        if (account == null) {
            account = Utils.getCurrentAccount(this);
        }
        return account;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The MergeAdapter maps the overall list position to the section adapter that owns it; the
        // instanceof checks below route the click by section and let positions that match neither
        // type do nothing.
        final ListAdapter adapter = mAdapter.getAdapter(position);
        final Object item = mAdapter.getItem(position);
        if (adapter instanceof ContactFriendsListAdapter) {
            if (item instanceof ParcelableUser) {
                Account account = getAccount();
                ParcelableUser user = (ParcelableUser) item;
                AddFriendDialogFragment.show(getSupportFragmentManager(), account, user);
            }
        } else if (adapter instanceof CursorContactsListAdapter) {
            if (item instanceof ContactFriend.Person) {
                final ContactFriend.Person person = (ContactFriend.Person) item;
                // Contacts without a raw phone number are skipped, since the smsto: URI below
                // needs one.
                if (!TextUtils.isEmpty(person.getRawPhoneNumber())) {
                    final ParcelableUser user = ParcelableUser.createFromAccount(this, getAccount());
                    // If no user can be built from the account, the tap does nothing.
                    if (user != null) {
                        final Intent shareIntent = new Intent(Intent.ACTION_SENDTO);
                        shareIntent.setData(Uri.parse(String.format(Locale.ROOT, "smsto:%s",
                                person.getRawPhoneNumber())));
                        final String text = getString(R.string.catchchat_share_template, user.getUsername());
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        // The same text goes under both EXTRA_TEXT and "sms_body", so messaging
                        // apps that read either key get the prefilled message.
                        shareIntent.putExtra("sms_body", text);
                        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_catchchat)));
                    }
                }
            }
        }
    }

    private Handler getHandler() {
        return mHandler;
    }

    /**
     * Called from onStart and from the observer; it gives the same result as updateAddedFriendIds.
     */
    private void updateAddedFriends() {
        mFriendsAdapter.setAddedFriendIds(Utils.getFriendIds(this, getAccount()));
    }

    private void updateAddedFriendIds() {
        final String[] addedIds = Utils.getFriendIds(this, getAccount());
        mFriendsAdapter.setAddedFriendIds(addedIds);
    }

    /**
     * Feeds the close-contacts section from the system contacts provider.
     */
    private static class CloseContactsCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        private final ContactFriendsActivity mActivity;

        CloseContactsCallback(final ContactFriendsActivity activity) {
            mActivity = activity;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Uri uri = ContactsContract.Contacts.CONTENT_URI;
            String[] projection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, ContactsContract.Contacts.SORT_KEY_PRIMARY};
            // Keeps contacts that have a name, a phone number and at least one contact made; for
            // example, a contact reached 5 times sorts above one reached 3 times, and between two
            // contacts with equal counts the one reached more recently comes first.
            String selection = String.format(Locale.ROOT, "%s NOT NULL AND %s = 1 AND %s > 0",
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER,
                    ContactsContract.Contacts.TIMES_CONTACTED);
            String sortOrder = String.format(Locale.ROOT, "%s DESC, %s DESC", ContactsContract.Contacts.TIMES_CONTACTED,
                    ContactsContract.Contacts.LAST_TIME_CONTACTED);
            return new CursorLoader(mActivity, uri, projection, selection, null, sortOrder);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            final CursorContactsListAdapter adapter = mActivity.mCloseContactsAdapter;
            adapter.changeCursor(cursor);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            final CursorContactsListAdapter adapter = mActivity.mCloseContactsAdapter;
            // On reset the adapter drops the cursor so it no longer reads one the loader is about
            // to release.
            adapter.changeCursor(null);
        }
    }

    private static class ContactsCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        private final ContactFriendsActivity mActivity;

        ContactsCallback(final ContactFriendsActivity activity) {
            mActivity = activity;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Uri uri = ContactsContract.Contacts.CONTENT_URI;
            String[] projection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, ContactsContract.Contacts.SORT_KEY_PRIMARY};
            // Same filter as the close contacts, minus the times-contacted condition, ordered by
            // the provider's primary sort key, so this section lists every named contact with a
            // phone number.
            String selection = String.format(Locale.ROOT, "%s NOT NULL AND %s = 1",
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER);
            return new CursorLoader(mActivity, uri, projection, selection, null,
                    ContactsContract.Contacts.SORT_KEY_PRIMARY);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            final CursorContactsListAdapter adapter = mActivity.mContactsAdapter;
            adapter.changeCursor(cursor);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            final CursorContactsListAdapter adapter = mActivity.mContactsAdapter;
            adapter.changeCursor(null);
        }
    }

    private static class ContactFriendsCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        private final ContactFriendsActivity mActivity;

        ContactFriendsCallback(final ContactFriendsActivity activity) {
            mActivity = activity;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            final Account account = mActivity.getAccount();
            final Uri uri = CatchChatDataStore.ContactFriends.CONTENT_URI;
            final String[] projection = CatchChatDataStore.ContactFriends.COLUMNS;
            final String accountId = Utils.getAccountId(mActivity, account);
            // Contact friends of this account who are not already in its friends list
            final SQLSelectQuery.Builder qb = SQLQueryBuilder.select(new Columns("user_id"));
            qb.where(Expression.equalsArgs("account_id"));
            qb.from(new Table("friends"));
            // Builds "account_id = ? AND user_id NOT IN (subquery)". The outer placeholder and the
            // subquery's placeholder both take the account id, which is why whereArgs repeats it
            // twice in that order. If the friends table holds user_id 7 for this account, a
            // contact friend with user_id 7 is left out.
            final String where = String.format(Locale.ROOT, "%s = ? AND %s", "account_id",
                    Expression.notIn(new Columns.Column("user_id"), qb.build()).getSQL());
            final String[] whereArgs = new String[]{accountId, accountId};
            return new CursorLoader(mActivity, uri, projection, where, whereArgs, "sort_key");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            final ContactFriendsListAdapter adapter = mActivity.mFriendsAdapter;
            adapter.changeCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            final ContactFriendsListAdapter adapter = mActivity.mFriendsAdapter;
            adapter.changeCursor(null);
        }

    }


    /**
     * Runs on the activity's handler, created in onCreate on the main thread, so onChange can
     * touch the adapter directly.
     */
    private static class FriendsObserver extends ContentObserver {

        private final ContactFriendsActivity mActivity;

        public FriendsObserver(final ContactFriendsActivity activity) {
            super(activity.getHandler());
            mActivity = activity;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Any change under the friends URI re-reads the full id list rather than applying a
            // single delta.
            mActivity.updateAddedFriends();
        }
    }
}
