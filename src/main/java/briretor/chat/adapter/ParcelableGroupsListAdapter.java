/*
 * Shows groups as list rows, each with the group name and up to four member avatars. The four
 * avatar views are looked up once per row view and kept in its tag. Each bind refills them from
 * the group's member array.
 */
package briretor.chat.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import briretor.chat.CatchChatApplication;
import briretor.chat.R;
import briretor.chat.model.ParcelableGroup;
import briretor.chat.model.ParcelableUser;
import briretor.chat.util.ImageLoaderWrapper;

public class ParcelableGroupsListAdapter extends ArrayAdapter<ParcelableGroup> {

	private final ImageLoaderWrapper mImageLoader;

	public ParcelableGroupsListAdapter(final Context context) {
		super(context, R.layout.list_item_group);
		mImageLoader = CatchChatApplication.getInstance(context).getImageLoaderWrapper();
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final View view = super.getView(position, convertView, parent);
		// The item is used without a null check, so every position must map to a group with a
		// non-null member array.
		final ParcelableGroup item = getItem(position);
		final ImageView[] user_profile_images;
		final Object tag = view.getTag();
		// Reuses the avatar views cached in the tag of a recycled row; a new row looks them up
		// once and stores them there.
		if (tag instanceof ImageView[]) {
			user_profile_images = (ImageView[]) tag;
		} else {
			user_profile_images = new ImageView[]{(ImageView) view.findViewById(R.id.user_profile_image_1),
					(ImageView) view.findViewById(R.id.user_profile_image_2),
					(ImageView) view.findViewById(R.id.user_profile_image_3),
					(ImageView) view.findViewById(R.id.user_profile_image_4)};
			view.setTag(user_profile_images);
		}
		final ParcelableUser[] members = item.getMembers();
		// Only the first four members are shown. Slots beyond the member count have pending loads
		// cancelled and are cleared, so a recycled row keeps no earlier faces.
		for (int i = 0, j = user_profile_images.length, k = members.length; i < j; i++) {
			final ImageView image_view = user_profile_images[i];
			if (i < k) {
				mImageLoader.displayProfileImage(members[i], image_view);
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
