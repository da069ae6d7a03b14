/*
 * Binds a cursor of contacts who are also users into friend rows, each showing an avatar, a
 * display name, the name stored in the phone's contacts and an optional add-friend toggle.
 * swapCursor builds column indices for each new cursor, and bindView and getUser read through
 * them. The added-friend id array decides whether the toggle shows and whether it is activated. A
 * tap on the toggle sends the row position and that state to the registered listener.
 */
package briretor.chat.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import briretor.chat.CatchChatApplication;
import briretor.chat.Constants;
import briretor.chat.R;
import briretor.chat.adapter.iface.IUsersAdapter;
import briretor.chat.model.ParcelableUser;
import briretor.chat.model.indices.ContactFriendCursorIndices;
import briretor.chat.util.ArrayUtils;
import briretor.chat.util.ImageLoaderWrapper;

public class ContactFriendsListAdapter extends SimpleCursorAdapter implements Constants, IUsersAdapter, View.OnClickListener {

    private final ImageLoaderWrapper mImageLoader;
    private final Context mContext;
    /**
     * Column positions in the current cursor; a null swap keeps the last set.
     */
    private ContactFriendCursorIndices mIndices;

    /**
     * Null hides the add-friend toggle on every row; any non-null array, even an empty one, shows
     * it, and rows whose id is listed are drawn activated.
     */
    private String[] mAddedFriendIds;

    private OnAddFriendClickListener mOnAddFriendClickListener;

    public ContactFriendsListAdapter(final Context context) {
        // Empty from/to arrays leave the base class nothing to map, so bindView does all the
        // binding.
        super(context, R.layout.list_item_friend, null, new String[0], new int[0], 0);
        mImageLoader = CatchChatApplication.getInstance(context).getImageLoaderWrapper();
        mContext = context;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        final ImageView avatarView = (ImageView) view.findViewById(R.id.user_profile_image);
        final TextView nameView = (TextView) view.findViewById(R.id.user_name);
        final TextView screenNameView = (TextView) view.findViewById(R.id.user_screen_name);
        final View blockIndicatorView = view.findViewById(R.id.block_indicator);
        final View addFriendView = view.findViewById(R.id.user_add_friend);

        // The row position becomes the toggle's tag so onClick can tell which row was tapped.
        final int position = cursor.getPosition();
        final String user_id = cursor.getString(mIndices.user_id);
        final String avatar = cursor.getString(mIndices.avatar);
        final String username = cursor.getString(mIndices.username);
        final String nickname = cursor.getString(mIndices.nickname);
        final String contactName = cursor.getString(mIndices.contact_name);

        mImageLoader.displayProfileImage(user_id, username, nickname, avatar, avatarView);

        // A non-empty nickname wins; with nickname "" and username "amy" the row shows "amy".
        nameView.setText(!TextUtils.isEmpty(nickname) ? nickname : username);
        screenNameView.setText(mContext.getString(R.string.name_in_your_contact, contactName));
        // Rows in this list never show a block marker.
        blockIndicatorView.setVisibility(View.GONE);
        addFriendView.setVisibility(mAddedFriendIds != null ? View.VISIBLE : View.GONE);
        if (mAddedFriendIds != null) {
            addFriendView.setActivated(ArrayUtils.contains(mAddedFriendIds, user_id));
        }
        addFriendView.setTag(position);
        addFriendView.setOnClickListener(this);
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        if (c != null) {
            mIndices = new ContactFriendCursorIndices(c);
        }
        return super.swapCursor(c);
    }

    @Override
    public ParcelableUser getItem(int position) {
        return getUser(position);
    }

    public ParcelableUser getUser(int position) {
        final Cursor c = getCursor();
        // Returns null when there is no cursor, the cursor is closed, or the position is out of
        // range.
        if (c != null && !c.isClosed() && c.moveToPosition(position))
            return new ParcelableUser(c, mIndices);
        return null;
    }

    @Override
    public void setAddedFriendIds(String[] ids) {
        mAddedFriendIds = ids;
        // Rebinds visible rows so each toggle picks up the new ids.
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
                // Taps are ignored if the tag is not an Integer or no listener is set; isActivated
                // tells whether the user was in the added set when the row was last bound.
                if (tag instanceof Integer && mOnAddFriendClickListener != null) {
                    mOnAddFriendClickListener.onAddFriendClick((Integer) tag, v.isActivated());
                }
                break;
            }
        }

    }
}
