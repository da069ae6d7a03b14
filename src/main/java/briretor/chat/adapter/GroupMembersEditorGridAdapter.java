/*
 * Drives a sticky-header grid for editing a group's members from one cursor, which holds the
 * current members first and the other friends after them. swapCursor takes the member count from
 * the cursor when it is a GroupMembersEditorCursor, and that count splits positions between the
 * two item headers. A third header at the top shows the group name and owns no items. bindView
 * marks members with a delete badge and everyone else with an add badge, and getUser maps a tapped
 * position back to a user.
 */
package briretor.chat.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import briretor.chat.CatchChatApplication;
import briretor.chat.R;
import briretor.chat.loader.GroupMembersEditorCursorLoader;
import briretor.chat.model.ParcelableUser;
import briretor.chat.model.indices.UserCursorIndices;
import briretor.chat.util.ImageLoaderWrapper;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

public class GroupMembersEditorGridAdapter extends SimpleCursorAdapter implements StickyGridHeadersBaseAdapter {

    /**
     * Header order is fixed by getNumHeaders: name first, then members, then friends. Each value
     * is also that header's position.
     */
    public static final int HEADER_POSITION_NAME = 0;
    public static final int HEADER_POSITION_GROUP_MEMBER = 1;
    public static final int HEADER_POSITION_FRIENDS = 2;

    private final ImageLoaderWrapper mImageLoader;
    private final LayoutInflater mInflater;

    private UserCursorIndices mIndices;

    private boolean mShouldDisplayName;
    private String mGroupName;
    /**
     * Number of leading cursor rows that are group members; it is zero when the cursor is not a
     * GroupMembersEditorCursor.
     */
    private int mMembersCount;

    public GroupMembersEditorGridAdapter(Context context) {
        super(context, R.layout.grid_item_friend, null, new String[0], new int[0], 0);
        mImageLoader = CatchChatApplication.getInstance(context).getImageLoaderWrapper();
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        final int position = cursor.getPosition();
        final ImageView iconView = (ImageView) view.findViewById(android.R.id.icon);
        final ImageView iconFriendView = (ImageView) view.findViewById(R.id.icon_friend);
        final TextView nameView = (TextView) view.findViewById(android.R.id.text1);

        final String userId = cursor.getString(mIndices.user_id);
        final String avatar = cursor.getString(mIndices.avatar);
        final String username = cursor.getString(mIndices.username);
        final String nickname = cursor.getString(mIndices.nickname);
        mImageLoader.displayProfileImage(userId, username, nickname, avatar, iconView);

        nameView.setVisibility(mShouldDisplayName ? View.VISIBLE : View.GONE);
        nameView.setText(TextUtils.isEmpty(nickname) ? username : nickname);
        iconFriendView.setVisibility(View.VISIBLE);
        // Positions index the flat cursor, so members occupy 0 to mMembersCount - 1. With 4
        // members, position 3 gets the delete badge and position 4 gets the add badge.
        if (position < getCountForHeader(HEADER_POSITION_GROUP_MEMBER)) {
            iconFriendView.setBackgroundResource(R.drawable.icon_deletefriend);
        } else {
            iconFriendView.setBackgroundResource(R.drawable.icon_addfriend);
        }
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        mIndices = c != null ? new UserCursorIndices(c) : null;
        // Any other cursor type, or null, sets the count to zero, which puts every row under the
        // friends header with an add badge.
        if (c instanceof GroupMembersEditorCursorLoader.GroupMembersEditorCursor) {
            mMembersCount = ((GroupMembersEditorCursorLoader.GroupMembersEditorCursor) c).getMembersCount();
        } else {
            mMembersCount = 0;
        }
        return super.swapCursor(c);
    }

    public void setDisplayUsername(boolean display) {
        // Redraws only when the setting actually changes.
        if (mShouldDisplayName != display) {
            mShouldDisplayName = display;
            notifyDataSetChanged();
        }
    }

    public ParcelableUser getUser(int position) {
        final Cursor cursor = getCursor();
        if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(position))
            return null;
        return new ParcelableUser(cursor, mIndices);
    }

    @Override
    public int getCountForHeader(int header) {
        // Example: 10 rows with 4 members give 0 items under the name header, 4 under members and
        // 6 under friends. Any header value outside the three also gets 0.
        switch (header) {
            case HEADER_POSITION_GROUP_MEMBER: {
                return mMembersCount;
            }
            case HEADER_POSITION_FRIENDS: {
                return getCount() - mMembersCount;
            }
        }
        return 0;
    }

    @Override
    public int getNumHeaders() {
        return 3;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        final View view;
        switch (position) {
            case HEADER_POSITION_NAME: {
                // A recycled header view is reused only if its root has the expected type, which
                // is any ViewGroup for the name header and a TextView for the section headers.
                // Otherwise a fresh layout is inflated.
                if (convertView instanceof ViewGroup) {
                    view = convertView;
                } else {
                    view = mInflater.inflate(R.layout.list_item_group_name, parent, false);
                }
                break;
            }
            default: {
                if (convertView instanceof TextView) {
                    view = convertView;
                } else {
                    view = mInflater.inflate(R.layout.list_item_section_header, parent, false);
                }
                break;
            }
        }
        switch (position) {
            case HEADER_POSITION_GROUP_MEMBER: {
                final TextView titleView = (TextView) view.findViewById(R.id.list_header_title);
                titleView.setText(R.string.group_members);
                break;
            }
            case HEADER_POSITION_FRIENDS: {
                final TextView titleView = (TextView) view.findViewById(R.id.list_header_title);
                titleView.setText(R.string.friends_not_in_this_group);
                break;
            }
            // Only the name header reaches this case, since the other two are handled above.
            default: {
                final TextView name = (TextView) view.findViewById(R.id.group_name);
                name.setText(mGroupName);
                break;
            }
        }
        return view;
    }

    public void setGroupName(String groupName) {
        mGroupName = groupName;
        // Invalidating the data makes the grid redraw, so the name header picks up the new text.
        notifyDataSetInvalidated();
    }

    public int getMembersCount() {
        return mMembersCount;
    }
}
