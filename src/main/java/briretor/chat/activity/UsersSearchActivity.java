/*
 * Lists the results of a user search for the account and query given in the launching intent,
 * loaded by UsersSearchLoader, and lets the user add or remove each result as a friend. A progress
 * view shows until the loader delivers, then the list, plus the empty view when there are no
 * results. While the activity is started, a ContentObserver on the friends URI refreshes which
 * results the adapter marks as already added, so row states follow changes made by the add task or
 * the friend dialogs.
 */
package briretor.chat.activity;

import android.accounts.Account;
import android.app.ActionBar;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import briretor.chat.Constants;
import briretor.chat.R;
import briretor.chat.adapter.ParcelableUsersAdapter;
import briretor.chat.adapter.iface.IUsersAdapter;
import briretor.chat.api.User;
import briretor.chat.fragment.AddFriendDialogFragment;
import briretor.chat.fragment.RemoveFriendsDialogFragment;
import briretor.chat.loader.UsersSearchLoader;
import briretor.chat.model.ParcelableUser;
import briretor.chat.provider.CatchChatDataStore;
import briretor.chat.util.ThemeUtils;
import briretor.chat.util.Utils;
import briretor.chat.util.task.BaseAddFriendTask;

import java.util.ArrayList;
import java.util.List;

public class UsersSearchActivity extends FragmentActivity implements Constants, LoaderManager.LoaderCallbacks<List<ParcelableUser>>,
        AdapterView.OnItemClickListener, IUsersAdapter.OnAddFriendClickListener {

    private ListView mListView;
    private View mProgress, mEmptyView;
    private ParcelableUsersAdapter mAdapter;
    private Handler mHandler;
    private BaseAddFriendTask mAddFriendTask;
    /**
     * Watches the friends table between onStart and onStop and triggers updateAddedFriends on any
     * change.
     */
    private FriendsObserver mFriendsObserver;

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        mListView = (ListView) findViewById(android.R.id.list);
        mProgress = findViewById(android.R.id.progress);
        mEmptyView = findViewById(android.R.id.empty);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }
        }
        // Returns true for every item, not just home, so no item reaches the superclass.
        return true;
    }

    @Override
    protected void onTitleChanged(final CharSequence title, final int color) {
        super.onTitleChanged(title, color);
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setLogo(ThemeUtils.createActionBarTitleLogo(this, title));
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView runs onContentChanged, which sets the view fields used just below.
        setContentView(R.layout.activity_users_search);
        mAdapter = new ParcelableUsersAdapter(this);
        mHandler = new Handler();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // Single loader with id 0; the bundle is unused because onCreateLoader reads the account
        // and query from the intent.
        getSupportLoaderManager().initLoader(0, null, this);
        setListShown(false);
        mEmptyView.setVisibility(View.GONE);
        mAdapter.setOnAddFriendClickListener(this);
        // Created after mHandler is set, because the observer's constructor takes the activity's
        // handler.
        mFriendsObserver = new FriendsObserver(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        final ContentResolver cr = getContentResolver();
        cr.registerContentObserver(CatchChatDataStore.Friends.CONTENT_URI, true, mFriendsObserver);
        // Changes made while stopped weren't observed, so the added-friend ids are re-read on
        // every start.
        updateAddedFriends();
    }

    @Override
    protected void onStop() {
        final ContentResolver cr = getContentResolver();
        cr.unregisterContentObserver(mFriendsObserver);
        super.onStop();
    }

    private void setListShown(final boolean shown) {
        mListView.setVisibility(shown ? View.VISIBLE : View.GONE);
        mProgress.setVisibility(!shown ? View.VISIBLE : View.GONE);
    }

    private Account getAccount() {
        return getIntent().getParcelableExtra("account");
    }

    @Override
    public Loader<List<ParcelableUser>> onCreateLoader(final int id, final Bundle args) {
        final Intent intent = getIntent();
        final Account account = intent.getParcelableExtra("account");
        final String query = intent.getStringExtra("query");
        return new UsersSearchLoader(this, account, query);
    }

    @Override
    public void onLoadFinished(final Loader<List<ParcelableUser>> loader, final List<ParcelableUser> data) {
        // Replaces the adapter contents; null or empty data shows the empty view, and the list is
        // shown either way.
        mAdapter.clear();
        mAdapter.addAll(data);
        if (data == null || data.isEmpty()) {
            mEmptyView.setVisibility(View.VISIBLE);
        }
        setListShown(true);
    }

    @Override
    public void onLoaderReset(final Loader<List<ParcelableUser>> loader) {
        mAdapter.clear();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final ParcelableUser user = mAdapter.getItem(position);
        AddFriendDialogFragment.show(getSupportFragmentManager(), getAccount(), user);
    }

    @Override
    public void onAddFriendClick(final int position, final boolean added) {
        final User user = mAdapter.getItem(position);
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

    private Handler getHandler() {
        return mHandler;
    }

    private void updateAddedFriends() {
        mAdapter.setAddedFriendIds(Utils.getFriendIds(this, getAccount()));
    }

    /**
     * Delivers change callbacks on the activity's handler and re-reads the friend ids on every
     * change, whatever the selfChange flag.
     */
    private static class FriendsObserver extends ContentObserver {

        private final UsersSearchActivity mActivity;

        public FriendsObserver(final UsersSearchActivity activity) {
            super(activity.getHandler());
            mActivity = activity;
        }

        @Override
        public void onChange(final boolean selfChange) {
            mActivity.updateAddedFriends();
        }
    }
}
