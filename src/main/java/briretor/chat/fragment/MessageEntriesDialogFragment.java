/*
 * Shows a dialog with one row per sender for the current account, giving the sender's name, avatar
 * and message count, read from the message-entries content provider through a CursorLoader. Once
 * the view exists, the fragment builds the adapter and list and starts the loader, and each
 * finished load swaps its cursor into the adapter. Tapping a row's content opens that sender's
 * messages in MainActivity and closes the dialog. The row's dismiss control asks the background
 * service to clear that sender's messages. A custom layout manager caps the list height at four
 * rows.
 */
package briretor.chat.fragment;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import briretor.chat.CatchChatApplication;
import briretor.chat.R;
import briretor.chat.activity.MainActivity;
import briretor.chat.provider.CatchChatDataStore;
import briretor.chat.service.BackgroundOperationService;
import briretor.chat.util.ImageLoaderWrapper;
import briretor.chat.view.SwipeActionItemView;

import org.mariotaku.querybuilder.Expression;

public class MessageEntriesDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private RecyclerView mListView;
    private MessageEntriesAdapter mAdapter;

    public MessageEntriesDialogFragment() {
        // The style is set in the constructor so the no-title dialog theme is in place before the
        // dialog is created.
        setStyle(STYLE_NO_TITLE, R.style.Theme_Base_Light_Dialog);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onViewCreated, so mListView is already set, and the view's context
        // carries the dialog theme used to inflate rows.
        final Context context = getView().getContext();
        mAdapter = new MessageEntriesAdapter(context, this);
        final MyLinearLayoutManager lm = new MyLinearLayoutManager(context);
        lm.setOrientation(LinearLayoutManager.VERTICAL);
        mListView.setLayoutManager(lm);
        mListView.setAdapter(mAdapter);
        // Loader id 0 with no arguments; onCreateLoader reads the current account from the host
        // activity at this point.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The cast throws if the host activity is not a MainActivity.
        final MainActivity main = (MainActivity) getActivity();
        // Filters to rows whose account_id matches the one value in whereArgs, the current account
        // user's id; no sort order is given.
        final String where = Expression.equalsArgs("account_id").getSQL();
        final String[] whereArgs = {main.getCurrentAccountUser().getId()};
        return new CursorLoader(getActivity(), CatchChatDataStore.MessageEntries.CONTENT_URI,
                CatchChatDataStore.MessageEntries.COLUMNS, where, whereArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter recomputes its column indices from this cursor and refreshes every row.
        mAdapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_inbox, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Stored here because onActivityCreated, which runs later, needs it to attach the layout
        // manager and adapter.
        mListView = (RecyclerView) view.findViewById(R.id.recycler_view);
        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * Binds one sender row and turns clicks on its content area or its dismiss control into
     * adapter calls with the row's position.
     */
    private static class MessageEntryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView avatarView;
        private final TextView nameView;
        private final TextView countView;
        private final MessageEntriesAdapter adapter;

        public MessageEntryViewHolder(View view, MessageEntriesAdapter adapter) {
            super(view);
            this.adapter = adapter;
            avatarView = (ImageView) view.findViewById(R.id.avatar);
            nameView = (TextView) view.findViewById(R.id.name);
            countView = (TextView) view.findViewById(R.id.count);
            view.findViewById(R.id.item_content).setOnClickListener(this);
            view.findViewById(R.id.dismiss).setOnClickListener(this);
        }

        /**
         * Collapses the row only if its root is a SwipeActionItemView, so a revealed dismiss
         * action does not stay open.
         */
        public void close() {
            if (itemView instanceof SwipeActionItemView) {
                ((SwipeActionItemView) itemView).close();
            }
        }

        /**
         * Reads the cursor at its current row, so the caller must move it first; the nickname is
         * shown as the name and messages_count as plain text.
         */
        public void display(Cursor c, MessageEntriesAdapter.CursorIndices indices, ImageLoaderWrapper loader) {
            String userId = c.getString(indices.userIdIdx);
            String username = c.getString(indices.usernameIdx);
            String nickname = c.getString(indices.nicknameIdx);
            String avatar = c.getString(indices.avatarIdx);
            nameView.setText(nickname);
            countView.setText(String.valueOf(c.getInt(indices.countIdx)));
            loader.displayProfileImage(userId, username, nickname, avatar, avatarView);
        }

        @Override
        public void onClick(View v) {
            // Both branches close the swipe before acting; clicks from any other view id are
            // ignored.
            switch (v.getId()) {
                case R.id.item_content: {
                    close();
                    adapter.onMessageEntryClick(getPosition());
                    break;
                }
                case R.id.dismiss: {
                    close();
                    adapter.onMessageEntryDismiss(getPosition());
                    break;
                }
            }
        }
    }

    /**
     * Adapts a cursor of message entries to rows, keeps the cursor together with its column
     * indices, and routes row actions back to the owning fragment.
     */
    static class MessageEntriesAdapter extends RecyclerView.Adapter<MessageEntryViewHolder> {

        private final LayoutInflater mInflater;
        private final ImageLoaderWrapper mImageLoader;

        private Cursor mCursor;
        private CursorIndices mIndices;
        private final MessageEntriesDialogFragment mFragment;

        public MessageEntriesAdapter(Context context, MessageEntriesDialogFragment fragment) {
            mFragment = fragment;
            mImageLoader = CatchChatApplication.getInstance(context).getImageLoaderWrapper();
            mInflater = LayoutInflater.from(context);
        }


        public void changeCursor(Cursor cursor) {
            // A null cursor keeps the old indices, but getItemCount then returns 0, so no row is
            // bound with them.
            if (cursor != null) {
                mIndices = new CursorIndices(cursor);
            }
            mCursor = cursor;
            notifyDataSetChanged();
        }

        public MessageEntry getMessageEntry(int position) {
            final Cursor cursor = mCursor;
            // Returns null without a cursor, or when moveToPosition fails for a position outside
            // 0..count-1, such as -1 for a holder that has no position.
            if (cursor == null || !cursor.moveToPosition(position)) return null;
            return new MessageEntry(cursor, mIndices);
        }

        @Override
        public MessageEntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = mInflater.inflate(R.layout.list_item_message_entry, parent, false);
            return new MessageEntryViewHolder(view, this);
        }

        @Override
        public void onBindViewHolder(MessageEntryViewHolder holder, int position) {
            // mCursor is non-null here, because without a cursor getItemCount is 0 and no bind is
            // requested.
            final Cursor c = mCursor;
            c.moveToPosition(position);
            holder.display(c, mIndices, mImageLoader);
        }

        @Override
        public int getItemCount() {
            return mCursor != null ? mCursor.getCount() : 0;
        }

        @Override
        public void onViewRecycled(MessageEntryViewHolder holder) {
            super.onViewRecycled(holder);
            // Closes a swiped row before its view is reused, so a new binding does not start with
            // the action revealed.
            holder.close();
        }

        public void onMessageEntryClick(int position) {
            MessageEntry entry = getMessageEntry(position);
            // A row whose position is stale after a reload has no entry, and the tap does nothing.
            if (entry == null) return;
            final FragmentActivity activity = mFragment.getActivity();
            // Messages are opened only when the host is a MainActivity, but the dialog is
            // dismissed either way.
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).showMessagesFrom(entry.userId);
            }
            mFragment.dismiss();
        }

        public void onMessageEntryDismiss(int position) {
            MessageEntry entry = getMessageEntry(position);
            if (entry == null) return;
            // Only asks the service to clear; the dialog stays open and the row is not removed
            // here.
            BackgroundOperationService.clearUserMessages(mFragment.getActivity(), entry.accountId, entry.userId);
        }

        /**
         * Column positions are looked up once per cursor; getColumnIndex gives -1 for a missing
         * column.
         */
        static class CursorIndices {

            private final int accountIdIdx;
            private final int userIdIdx;
            private final int avatarIdx;
            private final int usernameIdx;
            private final int nicknameIdx;
            private final int countIdx;

            CursorIndices(Cursor c) {
                accountIdIdx = c.getColumnIndex("account_id");
                userIdIdx = c.getColumnIndex("from_id");
                avatarIdx = c.getColumnIndex("from_avatar");
                usernameIdx = c.getColumnIndex("from_username");
                nicknameIdx = c.getColumnIndex("from_nickname");
                countIdx = c.getColumnIndex("messages_count");
            }

        }

        /**
         * Keeps only the two ids that row actions need, copied from the cursor's current row.
         */
        static class MessageEntry {
            private final String accountId;
            private final String userId;

            public MessageEntry(Cursor c, CursorIndices i) {
                accountId = c.getString(i.accountIdIdx);
                userId = c.getString(i.userIdIdx);
            }
        }
    }

    /**
     * A vertical layout manager that sizes the list to at most four rows, so the dialog does not
     * grow with a long list.
     */
    private static class MyLinearLayoutManager extends LinearLayoutManager {
        private final int mDefaultItemHeight;

        public MyLinearLayoutManager(Context context) {
            super(context);
            // The theme's large list item height is the fallback when there is no row to measure;
            // it is 0 if the attribute is unset.
            TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listPreferredItemHeightLarge});
            mDefaultItemHeight = a.getDimensionPixelSize(0, 0);
            a.recycle();
        }

        @Override
        public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            int width = View.MeasureSpec.getSize(widthSpec), height = View.MeasureSpec.getSize(heightSpec);
            int itemHeight;
            if (state.getItemCount() > 0) {
                // Measures the first row and uses its height for every row.
                View view = recycler.getViewForPosition(0);
                measureChild(view, 0, 0);
                itemHeight = view.getMeasuredHeight();
            } else {
                itemHeight = mDefaultItemHeight;
            }
            // Example: 72 px rows and 10 items give min(available, 72 * 4 = 288). With no items
            // the count is 0, so the measured height is 0.
            int itemsCount = Math.min(4, getItemCount());
            setMeasuredDimension(width, Math.min(height, itemHeight * itemsCount));
        }
    }

}
