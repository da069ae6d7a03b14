/*
 * Binds user rows from a cursor into a drag-sortable list, showing an avatar, a display name, the
 * username and an optional add-friend toggle. swapCursor builds the column indices that bindView
 * and getUser read. The id array from setAddedFriendIds decides whether the toggle shows and
 * whether it is activated. Taps on the toggle send the row position and its state to the listener.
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
import briretor.chat.adapter.iface.IUsersAdapter;
import briretor.chat.model.ParcelableUser;
import briretor.chat.model.indices.FriendCursorIndices;
import briretor.chat.model.indices.UserCursorIndices;
import briretor.chat.util.ArrayUtils;
import briretor.chat.util.ImageLoaderWrapper;

import com.mobeta.android.dslv.SimpleDragSortCursorAdapter;

public class CursorUsersListAdapter extends SimpleDragSortCursorAdapter implements IUsersAdapter, View.OnClickListener {

    private final ImageLoaderWrapper mImageLoader;
    private UserCursorIndices mIndices;

    /**
     * Null hides the add-friend toggle on every row; any non-null array shows it.
     */
    private String[] mAddedFriendIds;

    private OnAddFriendClickListener mOnAddFriendClickListener;

    public CursorUsersListAdapter(Context context) {
        super(context, R.layout.list_item_friend, null, new String[0], new int[0], 0);
        mImageLoader = CatchChatApplication.getInstance(context).getImageLoaderWrapper();
    }

    /**
     * Returns null when there is no cursor, the cursor is closed, or the position is out of range.
     */
    public ParcelableUser getUser(int position) {
        final Cursor c = getCursor();
        if (c != null && !c.isClosed() && c.moveToPosition(position))
            return new ParcelableUser(c, mIndices);
        return null;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        final ImageView avatarView = (ImageView) view.findViewById(R.id.user_profile_image);
        final TextView nameView = (TextView) view.findViewById(R.id.user_name);
        final TextView screenNameView = (TextView) view.findViewById(R.id.user_screen_name);
        final View addFriendView = view.findViewById(R.id.user_add_friend);

        // The position is stored as the toggle's tag so onClick can report the row.
        final int position = cursor.getPosition();
        final String user_id = cursor.getString(mIndices.user_id);
        final String avatar = cursor.getString(mIndices.avatar);
        final String username = cursor.getString(mIndices.username);
        final String nickname = cursor.getString(mIndices.nickname);

        mImageLoader.displayProfileImage(user_id, username, nickname, avatar, avatarView);

        // The nickname is shown when non-empty, otherwise the username, which also fills the
        // second line.
        nameView.setText(!TextUtils.isEmpty(nickname) ? nickname : username);
        screenNameView.setText(username);
        addFriendView.setVisibility(mAddedFriendIds != null ? View.VISIBLE : View.GONE);
        if (mAddedFriendIds != null) {
            // The toggle is activated when this user's id is in the added array.
            addFriendView.setActivated(ArrayUtils.contains(mAddedFriendIds, user_id));
        }
        addFriendView.setTag(position);
        addFriendView.setOnClickListener(this);
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        // A null cursor clears the indices.
        mIndices = c != null ? new FriendCursorIndices(c) : null;
        return super.swapCursor(c);
    }

    @Override
    public void setAddedFriendIds(String[] ids) {
        mAddedFriendIds = ids;
        // Rebinds visible rows so toggles reflect the new ids.
        notifyDataSetChanged();
    }

    @Override
    public void setOnAddFriendClickListener(OnAddFriendClickListener listener) {
        mOnAddFriendClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_add_friend: {
                final Object tag = v.getTag();
                // Taps are ignored if the tag is not an Integer or no listener is set.
                if (tag instanceof Integer && mOnAddFriendClickListener != null) {
                    mOnAddFriendClickListener.onAddFriendClick((Integer) tag, v.isActivated());
                }
                break;
            }
        }

    }
}
