/*
 * Lays out groups in a grid. Each cell shows up to four member avatars and the group name, and one
 * extra trailing cell offers to create a group. getCount adds that cell and getItem returns null
 * for it, and getView uses that null to pick the create layout. The four avatar views are found
 * once per cell and kept in its tag for reuse.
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

public class ParcelableGroupsGridAdapter extends ArrayAdapter<ParcelableGroup> {

	private final ImageLoaderWrapper mImageLoader;

	public ParcelableGroupsGridAdapter(final Context context) {
		super(context, R.layout.grid_item_group);
		mImageLoader = CatchChatApplication.getInstance(context).getImageLoaderWrapper();
	}

	@Override
	public int getCount() {
		// One more than the groups held: with 3 groups, positions 0 to 2 are groups and position 3
		// is the create cell.
		return super.getCount() + 1;
	}

	@Override
	public ParcelableGroup getItem(final int position) {
		return position < super.getCount() ? super.getItem(position) : null;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final View view = super.getView(position, convertView, parent);
		final Object tag = view.getTag();
		final ImageView[] user_profile_images;
		// A recycled cell already holds its four avatar views in its tag, so the lookups run only
		// for a new cell.
		if (tag instanceof ImageView[]) {
			user_profile_images = (ImageView[]) tag;
		} else {
			user_profile_images = new ImageView[]{(ImageView) view.findViewById(R.id.user_profile_image_1),
					(ImageView) view.findViewById(R.id.user_profile_image_2),
					(ImageView) view.findViewById(R.id.user_profile_image_3),
					(ImageView) view.findViewById(R.id.user_profile_image_4)};
			view.setTag(user_profile_images);
		}
		final TextView text1 = (TextView) view.findViewById(android.R.id.text1);
		final View profile_images_container = view.findViewById(R.id.profile_images_container);
		final View add_group_indicator = view.findViewById(R.id.create_group_indicator);

		final ParcelableGroup item = getItem(position);

		if (item != null) {
			final ParcelableUser[] members = item.getMembers();
			// Members past the fourth are not shown. A group with 2 members fills slots 0 and 1,
			// and slots 2 and 3 have pending loads cancelled and are blanked.
			for (int i = 0, j = user_profile_images.length, k = members.length; i < j; i++) {
				final ImageView image_view = user_profile_images[i];
				if (i < k) {
					mImageLoader.displayProfileImage(members[i], image_view);
				} else {
					mImageLoader.cancelDisplaying(image_view);
					image_view.setImageDrawable(null);
				}
			}
			text1.setText(item.getName());
			profile_images_container.setVisibility(View.VISIBLE);
			add_group_indicator.setVisibility(View.GONE);
		} else {
			// In the create cell the avatar block is hidden and the create indicator is shown in
			// its place.
			text1.setText(R.string.create);
			profile_images_container.setVisibility(View.GONE);
			add_group_indicator.setVisibility(View.VISIBLE);
		}
		return view;
	}

}
