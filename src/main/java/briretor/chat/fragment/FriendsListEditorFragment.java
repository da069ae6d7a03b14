/*
 * Lets the user reorder, search and manage one account's friends. A CursorLoader queries the
 * friends provider for the account's rows, optionally narrowed to username or nickname prefixes,
 * and hands the cursor to CursorFriendsListAdapter, which draws a sort switch header at position 0
 * with the friends below it. Drags live only in the adapter's position map, and onDestroy turns
 * the shown order into sort_order values and writes them back only when automatic sorting is off.
 * The loader reads mPreferences and the adapter, so no load may start before onActivityCreated
 * sets them up.
 */
package briretor.chat.fragment;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import briretor.chat.CatchChatApplication;
import briretor.chat.Constants;
import briretor.chat.R;
import briretor.chat.model.ParcelableFriend;
import briretor.chat.model.indices.FriendCursorIndices;
import briretor.chat.provider.CatchChatDataStore;
import briretor.chat.util.ImageLoaderWrapper;
import briretor.chat.util.Utils;
import briretor.chat.util.content.ContentResolverUtils;
import briretor.chat.util.task.RemoveFriendsTask;
import briretor.chat.util.task.UpdateBlockStateTask;
import briretor.chat.view.ReorderRecyclerView;
import briretor.chat.view.SwipeActionItemView;

import java.util.ArrayList;
import java.util.Locale;

public final class FriendsListEditorFragment extends Fragment implements Constants,
        LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener {


    /**
     * Created in onActivityCreated; loadFriends and onDestroy reach into its position map and
     * cursor, so it must exist before either runs.
     */
    private CursorFriendsListAdapter mAdapter;
    private ReorderRecyclerView mListView;
    private View mProgress;
    /**
     * Holds the sort_automatically flag, defaulting to true, which the loader, the sort header and
     * onDestroy all read.
     */
    private SharedPreferences mPreferences;
    private SearchView mSearchView;
    /**
     * Chooses initLoader for the first load and restartLoader afterwards, so a new query replaces
     * the running loader's arguments.
     */
    private boolean mLoaderInitialized;


    /**
     * Builds the friends query for the account from getAccount: with a non-empty query in args the
     * row must also have a username or nickname starting with it, because ?||'%' appends a
     * wildcard to the bound text (the doubled %% comes out of String.format as one %). For example
     * query "jo" matches username "john" or nickname "joey". Rows come newest message first when
     * sorting automatically, otherwise by the stored sort_order that onDestroy writes after manual
     * drags.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final Account account = getAccount();
        final Context context = getActivity();
        final String[] projection = CatchChatDataStore.Friends.COLUMNS;
        final String selection;
        final String[] selectionArgs;
        final String accountId = Utils.getAccountId(context, account);
        if (args != null && !TextUtils.isEmpty(args.getString("query"))) {
            final String query = args.getString("query");
            selection = String.format(Locale.ROOT, "%s = ? AND (%s LIKE ?||'%%' OR %s LIKE ?||'%%')",
                    "account_id", "username", "nickname");
            selectionArgs = new String[]{accountId, query, query};
        } else {
            selection = String.format(Locale.ROOT, "%s = ?", "account_id");
            selectionArgs = new String[]{accountId};
        }
        final boolean sortAutomatically = mPreferences.getBoolean("sort_automatically", true);
        final String sortOrder = sortAutomatically ? "latest_message_timestamp DESC" : "sort_order";
        return new CursorLoader(context, CatchChatDataStore.Friends.CONTENT_URI, projection, selection, selectionArgs,
                sortOrder);
    }

    /**
     * Swaps in the new cursor and reveals the list, hiding the progress view shown since
     * onActivityCreated.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.changeCursor(data);
        mListView.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // No-op
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_friends_friends_editor, container, false);
    }

    /**
     * Only finds the views here; the adapter needs the preferences and context that
     * onActivityCreated sets up.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = (ReorderRecyclerView) view.findViewById(R.id.reorder_recycler_view);
        mProgress = view.findViewById(android.R.id.progress);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        final Context context = getView().getContext();
        mPreferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        mAdapter = new CursorFriendsListAdapter(context);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mListView.setLayoutManager(layoutManager);
        mListView.setAdapter(mAdapter);
        // The list stays hidden behind the progress view until onLoadFinished delivers the first
        // cursor.
        mListView.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);
        // The adapter flag must be set before the first bind so drag handles appear only in manual
        // mode.
        updateSortState();
        loadFriends(null);
    }

    /**
     * Saves the manual order only when automatic sorting is off and the cursor is still open; in
     * automatic mode the timestamp order needs nothing stored.
     */
    @Override
    public void onDestroy() {
        final Cursor c = mAdapter.getCursor();
        if (!mPreferences.getBoolean("sort_automatically", true) && c != null && !c.isClosed()) {
            final Context context = getActivity();
            final ContentResolver cr = context.getContentResolver();
            final int idxId = c.getColumnIndex("_id");
            final int idxSortOrder = c.getColumnIndex("sort_order");
            final int count = c.getCount();
            final ArrayList<ContentValues> valuesList = new ArrayList<>();
            // Starts at -1 so the first friend's order is at least 0.
            int sortOrder = -1;
            // Adapter positions start with the sort switch header, so friends occupy 1..count. The
            // shown friends share out the orders they hold (the cursor comes sorted by them), each
            // above the last, so friends a search hides keep their places.
            for (int i = 0; i <= count; i++) {
                // For i = 0 both moves target row -1, which moveToPosition rejects, so the header
                // adds nothing. Worked case: stored orders 0, 5, 5 give 0, then max(1, 5) = 5,
                // then max(6, 5) = 6, so ties are broken while existing gaps stay.
                if (c.moveToPosition(i - 1)) {
                    sortOrder = Math.max(sortOrder + 1, c.getInt(idxSortOrder));
                }
                // Moves the same cursor to the row the user sees at position i, so that row's _id
                // receives the order read from slot i-1 of the sorted cursor.
                if (mAdapter.moveCursor(i)) {
                    final ContentValues values = new ContentValues();
                    values.put("_id", c.getLong(idxId));
                    values.put("sort_order", sortOrder);
                    valuesList.add(values);
                }
            }
            // Sends all the id and order pairs in one call to the update-positions URI.
            ContentResolverUtils.bulkInsert(cr, CatchChatDataStore.Friends.CONTENT_URI_UPDATE_POSITIONS, valuesList);
        }
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Keeps the SearchView so onQueryTextSubmit can use its window token.
        inflater.inflate(R.menu.menu_friends_list_editor, menu);
        final MenuItem searchItem = menu.findItem(R.id.search);
        mSearchView = (SearchView) searchItem.getActionView();
        mSearchView.setOnQueryTextListener(this);
    }

    /**
     * Typing already filters through onQueryTextChange, so submit only hides the keyboard and
     * reports the event handled.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        final InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
        return true;
    }

    /**
     * Reloads on each keystroke; empty text loads the whole list because loadFriends then leaves
     * the query out of args.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        loadFriends(newText);
        return true;
    }

    /**
     * Returns null when the fragment has no arguments; the loader and the tasks then receive a
     * null account.
     */
    private Account getAccount() {
        final Bundle args = getArguments();
        if (args == null) return null;
        return args.getParcelable("account");
    }

    /**
     * Returns a new empty list on each call.
     */
    private ArrayList<ParcelableFriend> getSelectedUsers() {
        return new ArrayList<>();
    }

    /**
     * Every query, including null or empty, goes through the one loader id 0.
     */
    private void loadFriends(String query) {
        final LoaderManager lm = getLoaderManager();
        final Bundle args = new Bundle();
        if (!TextUtils.isEmpty(query)) {
            args.putString("query", query);
        }
        // Another query or sort order brings other rows, which the moves made so far don't fit;
        // the new cursor redraws the list.
        mAdapter.mListMapping.clear();
        if (!mLoaderInitialized) {
            mLoaderInitialized = true;
            lm.initLoader(0, args, this);
        } else {
            lm.restartLoader(0, args, this);
        }
    }

    /**
     * Copies the preference into the adapter, which hides or shows drag handles when rows are next
     * bound.
     */
    private void updateSortState() {
        final boolean sortEnabled = mPreferences.getBoolean("sort_automatically", true);
        mAdapter.setAutoSortEnabled(sortEnabled);
    }

    /**
     * Adapter position 0 is the sort switch; a position p above 0 shows cursor row
     * getActualPosition(p) - 1. mListMapping holds only positions whose row differs from the
     * identity, so an empty map means the cursor's own order.
     */
    public class CursorFriendsListAdapter extends ReorderRecyclerView.ReorderAdapter<RecyclerView.ViewHolder> {

        private static final int VIEW_TYPE_SORT_SWITCH = 0;
        private static final int VIEW_TYPE_FRIEND_ITEM = 1;

        private final LayoutInflater mInflater;
        private Cursor mCursor;
        private final ImageLoaderWrapper mImageLoader;
        private FriendCursorIndices mIndices;
        private boolean mAutoSortEnabled;
        /**
         * Sparse map from adapter position to actual position; a missing key means the position
         * maps to itself.
         */
        private SparseIntArray mListMapping = new SparseIntArray();

        public CursorFriendsListAdapter(Context context) {
            mImageLoader = CatchChatApplication.getInstance(context).getImageLoaderWrapper();
            mInflater = LayoutInflater.from(context);
            // Ids come from each friend's _id, with -1 for the header, as getItemId returns.
            setHasStableIds(true);
        }

        /**
         * Column indices are rebuilt for each cursor; a null cursor clears them and leaves only
         * the header counted.
         */
        public void changeCursor(Cursor c) {
            mIndices = c != null ? new FriendCursorIndices(c) : null;
            mCursor = c;
            notifyDataSetChanged();
        }

        public Cursor getCursor() {
            return mCursor;
        }

        /**
         * Returns null when there is no open cursor or the position has no row, as for the header
         * at 0.
         */
        public ParcelableFriend getFriend(int position) {
            final Cursor c = mCursor;
            if (c == null || c.isClosed() || !moveCursor(position)) return null;
            return new ParcelableFriend(c, mIndices);
        }

        /**
         * Only the header maps to actual position 0, since swapElements never moves it, so this is
         * false just for position 0.
         */
        @Override
        public boolean itemDraggable(int index) {
            return getActualPosition(index) != 0;
        }


        /**
         * Moves one item by shifting each mapped entry between from and to one step toward from,
         * then placing the moved row at to. From an empty map, moving 1 to 3 sets 1→2, 2→3 and
         * 3→1; moving 3 back to 1 restores every entry to itself and cleanMapping empties the map.
         * Moves touching the header are ignored.
         */
        @Override
        public void swapElements(int from, int to) {
            if (from == to || !itemDraggable(from) || !itemDraggable(to)) return;
            final int cursorFrom = mListMapping.get(from, from);
            if (from > to) {
                for (int i = from; i > to; i--) {
                    mListMapping.put(i, mListMapping.get(i - 1, i - 1));
                }
            } else {
                for (int i = from; i < to; i++) {
                    mListMapping.put(i, mListMapping.get(i + 1, i + 1));
                }
            }
            mListMapping.put(to, cursorFrom);
            // Dropping identity entries keeps the map small and lets the get defaults stand in for
            // them.
            cleanMapping();
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case VIEW_TYPE_SORT_SWITCH: {
                    final View view = mInflater.inflate(R.layout.list_header_sort_switch, parent, false);
                    SortSwitchViewHolder sortHolder = new SortSwitchViewHolder(view, this);
                    sortHolder.setChecked(mAutoSortEnabled);
                    return sortHolder;
                }
                case VIEW_TYPE_FRIEND_ITEM: {
                    final View view = mInflater.inflate(R.layout.list_item_friend, parent, false);
                    return new FriendListViewHolder(view);
                }
            }
            // Any view type other than the two constants throws.
            throw new IllegalStateException();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only friend rows need binding; the header's switch is set when its holder is
            // created.
            switch (getItemViewType(position)) {
                case VIEW_TYPE_FRIEND_ITEM: {
                    final Cursor c = mCursor;
                    // Positions the shared cursor on the mapped row before display reads columns
                    // from it.
                    moveCursor(position);
                    FriendListViewHolder viewHolder = (FriendListViewHolder) holder;
                    viewHolder.display(c, mIndices, mImageLoader, mAutoSortEnabled);
                    break;
                }
            }

        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? VIEW_TYPE_SORT_SWITCH : VIEW_TYPE_FRIEND_ITEM;
        }

        /**
         * Friend ids come from the row shown at the position, so a dragged row keeps its id and
         * the stable ids follow the move.
         */
        @Override
        public long getItemId(int position) {
            if (position == 0) return -1;
            final Cursor c = mCursor;
            moveCursor(position);
            return c.getInt(mIndices._id);
        }


        /**
         * One header plus one item per cursor row; with no cursor only the header is counted.
         */
        @Override
        public int getItemCount() {
            int count = 1;
            count += mCursor != null ? mCursor.getCount() : 0;
            return count;
        }

        /**
         * Closes any open swipe actions so a reused view does not appear open for another friend.
         */
        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            if (holder instanceof FriendListViewHolder) {
                ((FriendListViewHolder) holder).closeAction();
            }
        }

        /**
         * Changes only the flag; rows pick it up when they are next bound.
         */
        public void setAutoSortEnabled(boolean sortEnabled) {
            if (sortEnabled != mAutoSortEnabled) {
                mAutoSortEnabled = sortEnabled;
            }
        }

        /**
         * Collects keys first and deletes afterwards, because deleting inside the first loop would
         * shift the indices keyAt walks.
         */
        private void cleanMapping() {
            final ArrayList<Integer> toRemove = new ArrayList<>();
            for (int i = 0, size = mListMapping.size(); i < size; i++) {
                if (mListMapping.keyAt(i) == mListMapping.valueAt(i)) {
                    toRemove.add(mListMapping.keyAt(i));
                }
            }
            for (int i = 0, j = toRemove.size(); i < j; i++) {
                mListMapping.delete(toRemove.get(i));
            }
        }

        private int getActualPosition(int index) {
            return mListMapping.get(index, index);
        }

        /**
         * Subtracts 1 for the header, so position 0 becomes row -1 and moveToPosition returns
         * false; also false with no cursor.
         */
        private boolean moveCursor(int adapterPosition) {
            final Cursor c = mCursor;
            return c != null && c.moveToPosition(getActualPosition(adapterPosition) - 1);
        }

    }

    /**
     * Header row whose switch stores sort_automatically and reloads the list in the chosen order.
     */
    private class SortSwitchViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {
        private final Switch sortSwitch;

        public SortSwitchViewHolder(View itemView, CursorFriendsListAdapter adapter) {
            super(itemView);
            sortSwitch = (Switch) itemView.findViewById(R.id.sort_switch);
            sortSwitch.setOnCheckedChangeListener(this);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            final SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean("sort_automatically", isChecked);
            editor.apply();
            // Reloads without a query, so the list comes back unfiltered in the new order.
            updateSortState();
            loadFriends(null);
        }

        public void setChecked(boolean sortEnabled) {
            sortSwitch.setChecked(sortEnabled);
        }
    }

    /**
     * Friend row whose itemView is a SwipeActionItemView; its top, delete and block actions act on
     * the friend at the holder's current position.
     */
    private class FriendListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView avatarView;
        private final TextView nameView;
        private final TextView screenNameView;
        private final View blockIndicatorView;
        private final View addFriendView;
        private final View dragHandle;
        private final TextView blockLabel;

        public FriendListViewHolder(View view) {
            super(view);
            avatarView = (ImageView) view.findViewById(R.id.user_profile_image);
            nameView = (TextView) view.findViewById(R.id.user_name);
            screenNameView = (TextView) view.findViewById(R.id.user_screen_name);
            blockIndicatorView = view.findViewById(R.id.block_indicator);
            addFriendView = view.findViewById(R.id.user_add_friend);
            dragHandle = view.findViewById(R.id.drag_handle);
            blockLabel = (TextView) view.findViewById(R.id.block);
            // The three action views share this holder as click listener and are told apart by id
            // in onClick.
            view.findViewById(R.id.top).setOnClickListener(this);
            view.findViewById(R.id.delete).setOnClickListener(this);
            blockLabel.setOnClickListener(this);
        }

        public void closeAction() {
            ((SwipeActionItemView) itemView).close();
        }

        /**
         * Expects the cursor already moved to the row; shows the nickname, falling back to the
         * username when it is empty, marks rows whose blocked column is 1, and shows the drag
         * handle only in manual sort mode.
         */
        public void display(Cursor cursor, FriendCursorIndices indices,
                            ImageLoaderWrapper imageLoader, boolean autoSort) {
            final String userId = cursor.getString(indices.user_id);
            final String avatar = cursor.getString(indices.avatar);
            final String username = cursor.getString(indices.username);
            final String nickname = cursor.getString(indices.nickname);
            final boolean blocked = cursor.getInt(indices.blocked) == 1;
            nameView.setText(TextUtils.isEmpty(nickname) ? username : nickname);
            screenNameView.setText(username);
            blockIndicatorView.setVisibility(blocked ? View.VISIBLE : View.GONE);
            // The add-friend control is always hidden in this editor.
            addFriendView.setVisibility(View.GONE);
            dragHandle.setVisibility(autoSort ? View.GONE : View.VISIBLE);
            blockLabel.setText(blocked ? R.string.unblock : R.string.block);
            imageLoader.displayProfileImage(userId, username, nickname, avatar, avatarView);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Sets latest_message_timestamp to now for this _id; with automatic sorting, which
                // orders by that column descending, the friend moves to the top.
                case R.id.top: {
                    final Context context = v.getContext();
                    final ContentResolver cr = context.getContentResolver();
                    final ContentValues values = new ContentValues();
                    values.put("latest_message_timestamp", System.currentTimeMillis());
                    final String where = String.format(Locale.ROOT, "%s = %d", "_id", mAdapter.getItemId(getPosition()));
                    cr.update(CatchChatDataStore.Friends.CONTENT_URI, values, where, null);
                    Toast.makeText(context, R.string.user_put_on_top, Toast.LENGTH_SHORT).show();
                    closeAction();
                    break;
                }
                // Removal runs in RemoveFriendsTask on the friend read from the cursor at this
                // position.
                case R.id.delete: {
                    final Account account = getAccount();
                    final ParcelableFriend friend = mAdapter.getFriend(getPosition());
                    final RemoveFriendsTask task = new RemoveFriendsTask(getActivity(), account);
                    task.execute(friend);
                    closeAction();
                    break;
                }
                case R.id.block: {
                    final Account account = getAccount();
                    final ParcelableFriend friend = mAdapter.getFriend(getPosition());
                    final UpdateBlockStateTask task;
                    // Passes the opposite of the current blocked state, so one action both blocks
                    // and unblocks; display sets the label to match.
                    task = new UpdateBlockStateTask(getActivity(), account, !friend.isBlocked());
                    task.execute(friend);
                    closeAction();
                    break;
                }
            }

        }
    }
}
