/*
 * Lists groups, with each row showing the group's name and the avatars of up to four of its
 * members. The four image views are found on a row's first bind and cached as an array in the
 * row's tag. Later binds of that row reuse the cached array.
 */
package briretor.chat.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import briretor.chat.CatchChatApplication;
import briretor.chat.R;
import briretor.chat.model.Group;
import briretor.chat.model.User;
import briretor.chat.util.ImageLoaderWrapper;

import io.realm.RealmList;

public class GroupsListAdapter extends ArrayAdapter<Group> {

	private final ImageLoaderWrapper mImageLoader;

	public GroupsListAdapter(final Context context) {
		super(context, R.layout.list_item_group);
		mImageLoader = CatchChatApplication.getInstance(context).getImageLoaderWrapper();
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final View view = super.getView(position, convertView, parent);
		final Group item = getItem(position);
		final Object tag = view.getTag();
		final ImageView[] user_profile_images;
		// A tag of another type, or no tag, means the row has not been bound here yet, so the
		// views are looked up and cached.
		if (tag instanceof ImageView[]) {
			user_profile_images = (ImageView[]) tag;
		} else {
			user_profile_images = new ImageView[]{(ImageView) view.findViewById(R.id.user_profile_image_1),
					(ImageView) view.findViewById(R.id.user_profile_image_2),
					(ImageView) view.findViewById(R.id.user_profile_image_3),
					(ImageView) view.findViewById(R.id.user_profile_image_4)};
			view.setTag(user_profile_images);
		}
		// Members come from the group's friends list; an empty list blanks all four slots.
		final RealmList<User> members = item.getFriends();
		final int image_count = user_profile_images.length;
		final int member_count = members.size();
		// Only the first four members appear. With 1 member, slots 2 to 4 have pending loads
		// cancelled and are blanked, so a recycled row shows no earlier group's faces.
		for (int i = 0; i < image_count; i++) {
			final ImageView image_view = user_profile_images[i];
			if (i < member_count) {
				mImageLoader.displayProfileImage(members.get(i), image_view);
			} else {
				mImageLoader.cancelDisplaying(image_view);
				image_view.setImageDrawable(null);
			}
		}
		final TextView text1 = (TextView) view.findViewById(android.R.id.text1);
		text1.setText(item.getName());
		return view;
	}
}
