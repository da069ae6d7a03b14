/*
 * Searches the given account's friends through a single loader (id 0) on the friends table. The
 * list stays hidden behind a progress view until the first load finishes. Each change in the
 * search view's text restarts the loader with the new text, which narrows the query to a username
 * or nickname prefix. Tapping a friend stamps its latest_message_timestamp with the current time,
 * shows a toast and closes the screen. Closing the search view also finishes the activity.
 */
package briretor.chat.activity;

import android.accounts.Account;
import android.app.ActionBar;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import briretor.chat.Constants;
import briretor.chat.R;
import briretor.chat.adapter.CursorFriendsListAdapter;
import briretor.chat.provider.CatchChatDataStore;
import briretor.chat.util.Utils;

import java.util.Locale;

public class FriendsLookupActivity extends BaseThemedFragmentActivity implements Constants,
		LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener, SearchView.OnCloseListener,
		AdapterView.OnItemClickListener {

	private ListView mListView;
	private View mProgress;

	private SearchView mSearchView;
	private CursorFriendsListAdapter mAdapter;

	/**
	 * Tracks whether loader 0 exists yet, so loadFriends can choose between initLoader and
	 * restartLoader.
	 */
	private boolean mLoaderInitialized;

	private SharedPreferences mPreferences;

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		mListView = (ListView) findViewById(android.R.id.list);
		mProgress = findViewById(android.R.id.progress);
	}

	/**
	 * Setting the timestamp to now moves the friend to the top whenever the list is sorted by
	 * latest_message_timestamp descending, which is the automatic sort used below.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final ContentResolver cr = getContentResolver();
		final ContentValues values = new ContentValues();
		values.put("latest_message_timestamp", System.currentTimeMillis());
		// Matches the row by the item id the list adapter reports for the tapped position.
		final String where = String.format(Locale.ROOT, "%s = %d", "_id", id);
		cr.update(CatchChatDataStore.Friends.CONTENT_URI, values, where, null);
		Toast.makeText(this, R.string.user_put_on_top, Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case android.R.id.home: {
				onBackPressed();
				break;
			}
			default: {
				handled = super.onOptionsItemSelected(item);
			}
		}
		return handled;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreferences = getSharedPreferences("preferences", MODE_PRIVATE);
		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setCustomView(R.layout.actionbar_friends_lookup);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
			// mSearchView is only assigned when an action bar exists; the query and close
			// callbacks are registered on it here.
			mSearchView = (SearchView) actionBar.getCustomView().findViewById(R.id.search_view);
			mSearchView.setOnCloseListener(this);
			mSearchView.setOnQueryTextListener(this);
		}
		// Called after the action bar setup; it assigns mListView and mProgress through
		// onContentChanged, which the following lines need.
		setContentView(R.layout.activity_friends_lookup);
		mAdapter = new CursorFriendsListAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setVisibility(View.GONE);
		mListView.setOnItemClickListener(this);
		mProgress.setVisibility(View.VISIBLE);
		loadFriends(null);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		final Account account = getAccount();
		final String[] projection = CatchChatDataStore.Friends.COLUMNS;
		final String where;
		final String[] whereArgs;
		final String accountId = Utils.getAccountId(this, account);
		// "?||'%'" appends a wildcard to the bound argument, giving a prefix match ("%%" is the
		// escape for a literal % in String.format). For example, the query "an" matches username
		// "anna" or nickname "andy". SQLite's LIKE ignores ASCII case here.
		if (args != null && !TextUtils.isEmpty(args.getString("query"))) {
			final String query = args.getString("query");
			where = String.format(Locale.ROOT, "%s = ? AND (%s LIKE ?||'%%' OR %s LIKE ?||'%%')", "account_id",
					"username", "nickname");
			whereArgs = new String[] { accountId, query, query };
		} else {
			where = String.format(Locale.ROOT, "%s = ?", "account_id");
			whereArgs = new String[] { accountId };
		}
		// Defaults to true, so with no stored preference friends are ordered by newest message
		// first; otherwise the stored sort_order column is used.
		final boolean sortAutomatically = mPreferences.getBoolean("sort_automatically", true);
		final String sortOrder;
		if (sortAutomatically) {
			sortOrder = "latest_message_timestamp" + " DESC";
		} else {
			sortOrder = "sort_order";
		}
		return new CursorLoader(this, CatchChatDataStore.Friends.CONTENT_URI, projection, where, whereArgs, sortOrder);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mAdapter.changeCursor(data);
		mListView.setVisibility(View.VISIBLE);
		mProgress.setVisibility(View.GONE);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	private Account getAccount() {
		return getIntent().getParcelableExtra("account");
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		final InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Submitting only hides the keyboard, because results already update on each text change.
		im.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		loadFriends(newText);
		return true;
	}

	@Override
	public boolean onClose() {
		finish();
		// Returning false lets the SearchView also run its default close handling after finish()
		// is requested.
		return false;
	}

	private void loadFriends(final String query) {
		final LoaderManager lm = getSupportLoaderManager();
		Bundle args = new Bundle();
		// An empty or null query leaves the bundle without "query", so onCreateLoader falls back
		// to listing all of the account's friends.
		if (!TextUtils.isEmpty(query)) {
			args.putString("query", query);
		}
		// initLoader with an existing id would reuse the old loader and ignore the new args, so
		// every call after the first uses restartLoader to apply the new query.
		if (!mLoaderInitialized) {
			mLoaderInitialized = true;
			lm.initLoader(0, args, this);
		} else {
			lm.restartLoader(0, args, this);
		}
	}

}
