/*
 * Shows the pending friend requests stored for one account as a list, loaded by a cursor loader
 * that filters the friend-requests table by account id. Tapping a row opens the add-friend dialog
 * for that user. Each row's add button either starts a background add-friend task or opens the
 * remove-friends dialog, depending on whether the user is already a friend. Which rows count as
 * added comes from the account's friend ids, which are re-read when a load finishes, in onStart,
 * and on each change to the friends content while the observer is registered between onStart and
 * onStop. The refresh menu item, or a true "refresh" extra at creation, asks the background
 * service to refresh the request list.
 */
package briretor.chat.activity;

import android.accounts.Account;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import briretor.chat.Constants;
import briretor.chat.R;
import briretor.chat.adapter.CursorUsersListAdapter;
import briretor.chat.adapter.iface.IUsersAdapter;
import briretor.chat.api.User;
import briretor.chat.fragment.AddFriendDialogFragment;
import briretor.chat.fragment.RemoveFriendsDialogFragment;
import briretor.chat.model.ParcelableUser;
import briretor.chat.provider.CatchChatDataStore;
import briretor.chat.service.BackgroundOperationService;
import briretor.chat.util.Utils;
import briretor.chat.util.task.BaseAddFriendTask;

import java.util.ArrayList;
import java.util.Locale;

public final class FriendsRequestActivity extends BaseThemedFragmentActivity implements Constants,
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, AddFriendDialogFragment.Callback,
		IUsersAdapter.OnAddFriendClickListener {


	private ListView mListView;
	private CursorUsersListAdapter mAdapter;
	private View mProgress, mEmptyView;
	private Handler mHandler;
	private FriendsObserver mFriendsObserver;

	private BaseAddFriendTask mAddFriendTask;

	/**
	 * Uses the "account" extra when the intent has one, otherwise the current account; it is
	 * resolved again on every call, so the query, dialogs and tasks all go through the same rule.
	 */
	public Account getAccount() {
		final Account account = getIntent().getParcelableExtra("account");
		return account != null ? account : Utils.getCurrentAccount(this);
	}

	/**
	 * setContentView triggers this, so the three view fields are filled before onCreate configures
	 * them; onCreate must call setContentView before touching mListView.
	 */
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		mListView = (ListView) findViewById(android.R.id.list);
		mProgress = findViewById(android.R.id.progress);
		mEmptyView = findViewById(android.R.id.empty);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu_friends_request, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		switch (itemId) {
			case android.R.id.home: {
				finish();
				break;
			}
			case R.id.refresh: {
				BackgroundOperationService.refreshFriendRequestsList(this, getAccount());
				break;
			}
		}
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_requests);
		// The handler must exist before FriendsObserver is built, because its constructor reads it
		// through getHandler; creating the observer first would hand it a null handler.
		mHandler = new Handler();
		mFriendsObserver = new FriendsObserver(this);
		mAdapter = new CursorUsersListAdapter(this);
		mAdapter.setOnAddFriendClickListener(this);
		mListView.setAdapter(mAdapter);
		mListView.setEmptyView(mEmptyView);
		mListView.setOnItemClickListener(this);
		// The list stays hidden behind the progress view until onLoadFinished shows it.
		setListShown(false);
		getSupportLoaderManager().initLoader(0, null, this);
		if (getIntent().getBooleanExtra("refresh", false)) {
			BackgroundOperationService.refreshFriendRequestsList(this, getAccount());
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position,
							final long id) {
		final ParcelableUser friend = mAdapter.getUser(position);
		final Account account = getAccount();
		AddFriendDialogFragment.show(getSupportFragmentManager(), account, friend);
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		final String accountId = Utils.getAccountId(this, getAccount());
		// Produces "account_id = ?" with the account id bound as the argument, so only this
		// account's requests come back; the null sort order leaves row order to the provider.
		final String where = String.format(Locale.ROOT, "%s = ?", "account_id");
		final String[] whereArgs = {accountId};
		final Uri uri = CatchChatDataStore.FriendRequests.CONTENT_URI;
		return new CursorLoader(this, uri, CatchChatDataStore.FriendRequests.COLUMNS, where, whereArgs, null);
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
		mAdapter.changeCursor(cursor);
		// Friend ids are re-read together with the new rows so each row's added state matches the
		// current friends table.
		mAdapter.setAddedFriendIds(Utils.getFriendIds(this, getAccount()));
		setListShown(true);
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
		// Drops the adapter's cursor so it no longer reads one the loader is releasing.
		mAdapter.changeCursor(null);
	}

	/**
	 * Only the list and progress views are toggled; the empty view is handled by the ListView
	 * itself through setEmptyView.
	 */
	private void setListShown(final boolean shown) {
		mListView.setVisibility(shown ? View.VISIBLE : View.GONE);
		mProgress.setVisibility(shown ? View.GONE : View.VISIBLE);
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
	protected void onStart() {
		super.onStart();
		final ContentResolver cr = getContentResolver();
		// Passing true also reports changes to URIs below the friends URI; the immediate update
		// covers changes made while the activity was stopped and not observing.
		cr.registerContentObserver(CatchChatDataStore.Friends.CONTENT_URI, true, mFriendsObserver);
		updateAddedFriends();
	}

	@Override
	protected void onStop() {
		final ContentResolver cr = getContentResolver();
		// Unregistering here pairs with the registration in onStart, so the observer is registered
		// at most once at a time.
		cr.unregisterContentObserver(mFriendsObserver);
		super.onStop();
	}

	@Override
	public void onAddFriendClick(final int position, final boolean added) {
		final User user = mAdapter.getUser(position);
		if (!added) {
			// Only one add task runs at a time: a new one starts when none exists or the last one
			// is no longer running, and taps during a running task are ignored.
			if (mAddFriendTask == null || mAddFriendTask.getStatus() != AsyncTask.Status.RUNNING) {
				mAddFriendTask = new BaseAddFriendTask(this, getAccount(), user);
				mAddFriendTask.execute();
			}
		} else {
			// The remove dialog takes a list, so the single user is wrapped in one.
			final ArrayList<ParcelableUser> users = new ArrayList<>();
			users.add(new ParcelableUser(user));
			RemoveFriendsDialogFragment.show(getSupportFragmentManager(), getAccount(), users);
		}
	}


	private void updateAddedFriends() {
		mAdapter.setAddedFriendIds(Utils.getFriendIds(this, getAccount()));
	}

	private Handler getHandler() {
		return mHandler;
	}

	/**
	 * Static nested class holding an explicit activity reference; onChange is delivered through
	 * the activity's handler, created on the main thread in onCreate, so the adapter is updated on
	 * the UI thread.
	 */
	private static class FriendsObserver extends ContentObserver {

		private final FriendsRequestActivity mActivity;

		public FriendsObserver(final FriendsRequestActivity activity) {
			super(activity.getHandler());
			mActivity = activity;
		}

		@Override
		public void onChange(final boolean selfChange) {
			mActivity.updateAddedFriends();
		}
	}
}
