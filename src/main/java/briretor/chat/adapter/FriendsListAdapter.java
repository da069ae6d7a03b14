/*
 * Lists friendships, one row per friend, showing the friend's profile image, a display name from
 * Utils.getDisplayName and the username below it. It uses the same row layout as the
 * friend-request list, but the add-friend control is always hidden. setDragSortEnabled stores a
 * flag and redraws only when the flag changes.
 */
package briretor.chat.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import briretor.chat.CatchChatApplication;
import briretor.chat.R;
import briretor.chat.model.Friendship;
import briretor.chat.model.User;
import briretor.chat.util.ImageLoaderWrapper;
import briretor.chat.util.Utils;

public class FriendsListAdapter extends ArrayAdapter<Friendship> {

	private final ImageLoaderWrapper mImageLoader;

	private boolean mSortEnabled;

	public FriendsListAdapter(final Context context) {
		super(context, R.layout.list_item_friend);
		mImageLoader = CatchChatApplication.getInstance(context).getImageLoaderWrapper();
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final View view = super.getView(position, convertView, parent);
		final Friendship friendship = getItem(position);
		final User friend = friendship.getFriend();
		final ImageView profile_image_view = (ImageView) view.findViewById(R.id.user_profile_image);
		final TextView user_name_view = (TextView) view.findViewById(R.id.user_name);
		final TextView user_screen_name_view = (TextView) view.findViewById(R.id.user_screen_name);
		final View add_friend_view = view.findViewById(R.id.user_add_friend);
		final String username = friend.getUsername();
		mImageLoader.displayProfileImage(friend, profile_image_view);
		user_name_view.setText(Utils.getDisplayName(friend));
		user_screen_name_view.setText(username);
		// The layout carries an add-friend control that this list never uses, so it is hidden on
		// every bind, including reused views.
		add_friend_view.setVisibility(View.GONE);
		return view;
	}

	public void setDragSortEnabled(boolean sortEnabled) {
		// An unchanged flag returns early, so no redraw is triggered.
		if (sortEnabled == mSortEnabled) return;
		mSortEnabled = sortEnabled;
		notifyDataSetChanged();
	}

}
