/*
 * Lists users with avatar, display name and username, plus an optional add-friend toggle on each
 * row. setAddedFriendIds switches the toggles on and marks which users are already added. The
 * adapter itself listens for toggle clicks and passes the row position and the toggle's state to a
 * registered listener.
 */
package briretor.chat.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import briretor.chat.CatchChatApplication;
import briretor.chat.R;
import briretor.chat.adapter.iface.IUsersAdapter;
import briretor.chat.model.ParcelableUser;
import briretor.chat.util.ArrayUtils;
import briretor.chat.util.ImageLoaderWrapper;

public class ParcelableUsersAdapter extends ArrayAdapter<ParcelableUser> implements IUsersAdapter, View.OnClickListener {

	private final ImageLoaderWrapper mImageLoader;

	/**
	 * Null hides every add-friend toggle; a non-null array shows them all and activates those
	 * whose user id it contains.
	 */
	private String[] mAddedFriendIds;
	private OnAddFriendClickListener mOnAddFriendClickListener;

	public ParcelableUsersAdapter(Context context) {
		super(context, R.layout.list_item_friend);
		mImageLoader = CatchChatApplication.getInstance(context).getImageLoaderWrapper();
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final View view = super.getView(position, convertView, parent);
		final ParcelableUser item = getItem(position);
		final ImageView profileImageView = (ImageView) view.findViewById(R.id.user_profile_image);
		final TextView nameView = (TextView) view.findViewById(R.id.user_name);
		final TextView screenNameView = (TextView) view.findViewById(R.id.user_screen_name);
		final View addFriendView = view.findViewById(R.id.user_add_friend);

		// The nickname is preferred; an empty or null nickname falls back to the username, which
		// the second line always shows.
		nameView.setText(TextUtils.isEmpty(item.getNickname()) ? item.getUsername() : item.getNickname());
		screenNameView.setText(item.getUsername());
		mImageLoader.displayProfileImage(item, profileImageView);
		addFriendView.setVisibility(mAddedFriendIds != null ? View.VISIBLE : View.GONE);
		if (mAddedFriendIds != null) {
			addFriendView.setActivated(ArrayUtils.contains(mAddedFriendIds, item.getId()));
		}
		// The position is stored in the tag so the shared click handler knows which row was
		// tapped.
		addFriendView.setTag(position);
		addFriendView.setOnClickListener(this);

		return view;
	}

	@Override
	public void setAddedFriendIds(String[] ids) {
		mAddedFriendIds = ids;
		// Redraws so every visible row reflects the new id array.
		notifyDataSetChanged();
	}

	@Override
	public void setOnAddFriendClickListener(OnAddFriendClickListener listener) {
		mOnAddFriendClickListener = listener;
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.user_add_friend: {
				final Object tag = v.getTag();
				if (tag instanceof Integer && mOnAddFriendClickListener != null) {
					// Reports the toggle's state as it was drawn, since nothing here changes it on
					// click. A click is dropped when no listener is set.
					mOnAddFriendClickListener.onAddFriendClick((Integer) tag, v.isActivated());
				}
				break;
			}
		}
	}
}
