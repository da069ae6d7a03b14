/*
 * Binds a cursor of users into list rows that show an avatar and a display name, and turns
 * positions back into ParcelableUser objects. swapCursor caches the column indices that bindView
 * and getUser read, so a cursor must be swapped in before either of them runs.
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
import briretor.chat.model.ParcelableUser;
import briretor.chat.model.indices.UserCursorIndices;
import briretor.chat.util.ImageLoaderWrapper;

public class FriendsRequestListAdapter extends SimpleCursorAdapter implements Constants {

	private final Context mContext;

	private final ImageLoaderWrapper mImageLoader;

	private UserCursorIndices mIndices;

	public FriendsRequestListAdapter(final Context context) {

		super(context, R.layout.list_item_friend, null, new String[0], new int[0], 0);
		mImageLoader = CatchChatApplication.getInstance(context).getImageLoaderWrapper();
		mContext = context;
	}

	@Override
	public void bindView(final View view, final Context context, final Cursor cursor) {
		super.bindView(view, context, cursor);

		final ImageView profile_image_view = (ImageView) view.findViewById(R.id.user_profile_image);
		final TextView name_view = (TextView) view.findViewById(R.id.user_name);
		final View block_indicator = view.findViewById(R.id.block_indicator);

		final String user_id = cursor.getString(mIndices.user_id);
		final String avatar = cursor.getString(mIndices.avatar);
		final String username = cursor.getString(mIndices.username);
		final String nickname = cursor.getString(mIndices.nickname);

		mImageLoader.displayProfileImage(user_id, username, nickname, avatar, profile_image_view);

		// The nickname is preferred; an empty or null nickname falls back to the username.
		name_view.setText(TextUtils.isEmpty(nickname) ? username : nickname);
		// The block indicator is hidden on every row of this list.
		block_indicator.setVisibility(View.GONE);
	}

	@Override
	public Cursor swapCursor(final Cursor c) {
		// A null cursor keeps the previous indices instead of clearing them.
		if (c != null) {
			mIndices = new UserCursorIndices(c);
		}
		return super.swapCursor(c);
	}

	@Override
	public ParcelableUser getItem(final int position) {
		// Items are built from the cursor row, so this returns null for a closed cursor or for a
		// position the cursor cannot move to.
		return getUser(position);
	}

	public ParcelableUser getUser(final int position) {
		final Cursor cursor = getCursor();
		if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(position))
			return null;
		return new ParcelableUser(cursor, mIndices);
	}

}
