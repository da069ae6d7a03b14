/*
 * Shows one row per friend request, with the requesting user's profile image, their name and an
 * add-friend control. The control stays hidden until setAddedFriendIds supplies an id array. Once
 * an array is set, each control is drawn activated when the requester's id is in it. Taps on any
 * control reach this adapter's single onClick, which sends the row position and the activated
 * state to the registered listener.
 */
package briretor.chat.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import briretor.chat.CatchChatApplication;
import briretor.chat.R;
import briretor.chat.adapter.iface.IUsersAdapter;
import briretor.chat.model.FriendRequest;
import briretor.chat.model.User;
import briretor.chat.util.ArrayUtils;
import briretor.chat.util.ImageLoaderWrapper;

public class FriendRequestsListAdapter extends ArrayAdapter<FriendRequest> implements IUsersAdapter,
		View.OnClickListener {

	private final ImageLoaderWrapper mImageLoader;

	/**
	 * Null hides every add-friend control; otherwise holds the ids whose controls are drawn
	 * activated.
	 */
	private String[] mAddedFriendIds;

	private OnAddFriendClickListener mOnAddFriendClickListener;

	public FriendRequestsListAdapter(final Context context) {
		super(context, R.layout.list_item_friend);
		mImageLoader = CatchChatApplication.getInstance(context).getImageLoaderWrapper();
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final View view = super.getView(position, convertView, parent);
		final ImageView profile_image_view = (ImageView) view.findViewById(R.id.user_profile_image);
		final TextView user_name_view = (TextView) view.findViewById(R.id.user_name);
		final View add_friend_view = view.findViewById(R.id.user_add_friend);
		final FriendRequest item = getItem(position);
		final User request_user = item.getFriend();
		mImageLoader.displayProfileImage(request_user, profile_image_view);
		user_name_view.setText(request_user.getName());
		add_friend_view.setVisibility(mAddedFriendIds != null ? View.VISIBLE : View.GONE);
		if (mAddedFriendIds != null) {
			// Activated when the requesting user's id is in the added set of user ids.
			add_friend_view.setActivated(ArrayUtils.contains(mAddedFriendIds, request_user.getId()));
		}
		// The position rides in the tag so the one shared onClick knows which row was tapped; it
		// is set on every bind because a passed-in view may be reused for another position.
		add_friend_view.setTag(position);
		add_friend_view.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.user_add_friend: {
				final Object tag = v.getTag();
				// Taps are dropped when no listener is registered or the tag is not a position.
				if (tag instanceof Integer && mOnAddFriendClickListener != null) {
					mOnAddFriendClickListener.onAddFriendClick((Integer) tag, v.isActivated());
				}
				break;
			}
		}

	}

	@Override
	public void setOnAddFriendClickListener(OnAddFriendClickListener listener) {
		mOnAddFriendClickListener = listener;
	}

	@Override
	public void setAddedFriendIds(String[] ids) {
		mAddedFriendIds = ids;
		// Redraws rows so visibility and activation follow the new array; passing null hides every
		// control.
		notifyDataSetChanged();
	}
}
