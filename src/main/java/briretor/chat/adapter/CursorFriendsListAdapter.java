/*
 * Binds friend rows from a cursor into a drag-sortable list, showing an avatar, a display name,
 * the username and a block marker. swapCursor sets the column indices that bindView and getFriend
 * read, and clears them for a null cursor. setDragSortEnabled shows or hides the drag handle on
 * all rows.
 */
package briretor.chat.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import briretor.chat.CatchChatApplication;
import briretor.chat.R;
import briretor.chat.model.ParcelableFriend;
import briretor.chat.model.indices.FriendCursorIndices;
import briretor.chat.util.ImageLoaderWrapper;

import com.mobeta.android.dslv.SimpleDragSortCursorAdapter;

public class CursorFriendsListAdapter extends SimpleDragSortCursorAdapter {

    private final ImageLoaderWrapper mImageLoader;
    private FriendCursorIndices mIndices;
    /**
     * Controls whether rows show their drag handle.
     */
    private boolean mSortEnabled;

    public CursorFriendsListAdapter(Context context) {
        super(context, R.layout.list_item_friend, null, new String[0], new int[0], 0);
        mImageLoader = CatchChatApplication.getInstance(context).getImageLoaderWrapper();
    }

    /**
     * Returns null when there is no cursor, the cursor is closed, or the position is out of range.
     */
    public ParcelableFriend getFriend(int position) {
        final Cursor c = getCursor();
        if (c != null && !c.isClosed() && c.moveToPosition(position))
            return new ParcelableFriend(c, mIndices);
        return null;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        final ImageView avatarView = (ImageView) view.findViewById(R.id.user_profile_image);
        final TextView nameView = (TextView) view.findViewById(R.id.user_name);
        final TextView screenNameView = (TextView) view.findViewById(R.id.user_screen_name);
        final View blockIndicatorView = view.findViewById(R.id.block_indicator);
        final View addFriendView = view.findViewById(R.id.user_add_friend);
        final View dragHandle = view.findViewById(R.id.drag_handle);

        final String user_id = cursor.getString(mIndices.user_id);
        final String avatar = cursor.getString(mIndices.avatar);
        final String username = cursor.getString(mIndices.username);
        final String nickname = cursor.getString(mIndices.nickname);
        // Blocked is stored as an integer, and only exactly 1 counts as blocked.
        final boolean blocked = cursor.getInt(mIndices.blocked) == 1;
        mImageLoader.displayProfileImage(user_id, username, nickname, avatar, avatarView);

        nameView.setText(!TextUtils.isEmpty(nickname) ? nickname : username);
        screenNameView.setText(username);
        blockIndicatorView.setVisibility(blocked ? View.VISIBLE : View.GONE);
        // This list offers no add-friend action.
        addFriendView.setVisibility(View.GONE);
        dragHandle.setVisibility(mSortEnabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        mIndices = c != null ? new FriendCursorIndices(c) : null;
        return super.swapCursor(c);
    }

    public void setDragSortEnabled(boolean enabled) {
        // Rows are rebound only when the setting actually changes.
        if (enabled != mSortEnabled) {
            mSortEnabled = enabled;
            notifyDataSetChanged();
        }
    }
}
