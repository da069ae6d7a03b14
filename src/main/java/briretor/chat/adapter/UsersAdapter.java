/*
 * Lists users, each row showing a profile image, a name, the username and an optional add-friend
 * control. The control appears only after setAddedFriendIds supplies an array, and it is drawn
 * activated for ids in that array. A tap on it reaches the shared onClick, which passes the row
 * position from the tag and the activated state to the registered listener.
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
import briretor.chat.model.User;
import briretor.chat.util.ArrayUtils;
import briretor.chat.util.ImageLoaderWrapper;

public class UsersAdapter extends ArrayAdapter<User> implements IUsersAdapter, View.OnClickListener {

	private final ImageLoaderWrapper mImageLoader;

	/**
	 * Null hides every add-friend control; otherwise holds the ids whose controls are drawn
	 * activated.
	 */
	private String[] mAddedFriendIds;

	private OnAddFriendClickListener mOnAddFriendClickListener;

	public UsersAdapter(final Context context) {
		super(context, R.layout.list_item_friend_with_menu);
		mImageLoader = CatchChatApplication.getInstance(context).getImageLoaderWrapper();
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final View view = super.getView(position, convertView, parent);
		final User item = getItem(position);
		final ImageView profile_image_view = (ImageView) view.findViewById(R.id.user_profile_image);
		final TextView name_view = (TextView) view.findViewById(R.id.user_name);
		final TextView screen_name_view = (TextView) view.findViewById(R.id.user_screen_name);
		final View add_friend_view = view.findViewById(R.id.user_add_friend);
		// The nickname is preferred; a null or empty nickname falls back to the username, so such
		// a user shows the username on both lines.
		name_view.setText(TextUtils.isEmpty(item.getNickname()) ? item.getUsername() : item.getNickname());
		screen_name_view.setText(item.getUsername());
		mImageLoader.displayProfileImage(item, profile_image_view);
		add_friend_view.setVisibility(mAddedFriendIds != null ? View.VISIBLE : View.GONE);
		if (mAddedFriendIds != null) {
			add_friend_view.setActivated(ArrayUtils.contains(mAddedFriendIds, item.getId()));
		}
		// Setting the tag on every bind keeps a reused row reporting its current position when
		// tapped.
		add_friend_view.setTag(position);
		add_friend_view.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.user_add_friend: {
				final Object tag = v.getTag();
				// Taps without a listener or without an Integer tag are ignored.
				if (tag instanceof Integer && mOnAddFriendClickListener != null) {
					mOnAddFriendClickListener.onAddFriendClick((Integer) tag, v.isActivated());
				}
				break;
			}
		}
	}

	@Override
	public void setAddedFriendIds(String[] ids) {
		mAddedFriendIds = ids;
		// Redraws so each row's control picks up the new array; null hides them all.
		notifyDataSetChanged();
	}

	@Override
	public void setOnAddFriendClickListener(OnAddFriendClickListener listener) {
		mOnAddFriendClickListener = listener;
	}
}
