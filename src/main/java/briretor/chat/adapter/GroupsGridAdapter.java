/*
 * Fills a grid with one cell per group, plus a final "create" cell. Group cells show up to four
 * member avatars and the group name. The create cell hides the avatar container and shows the
 * create indicator instead. getCount reports one extra position and getItem returns null for it,
 * while getActualCount gives the number of real groups.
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

public class GroupsGridAdapter extends ArrayAdapter<Group> {

	private final ImageLoaderWrapper mImageLoader;

	public GroupsGridAdapter(final Context context) {
		super(context, R.layout.grid_item_group);
		mImageLoader = CatchChatApplication.getInstance(context).getImageLoaderWrapper();
	}

	public int getActualCount() {
		return super.getCount();
	}

	@Override
	public int getCount() {
		return super.getCount() + 1;
	}

	@Override
	public Group getItem(final int position) {
		// The extra last position has no group, so null is returned instead of reading past the
		// stored items.
		return position < super.getCount() ? super.getItem(position) : null;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final View view = super.getView(position, convertView, parent);
		final Object tag = view.getTag();
		final ImageView[] user_profile_images;
		// The four image views are looked up once and cached in the view's tag, so a reused cell
		// skips the lookups.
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
		// Positions below the real group count are groups; the position equal to getActualCount is
		// the create cell.
		if (position < getActualCount()) {
			final Group item = getItem(position);
			final RealmList<User> members = item.getFriends();
			final int image_count = user_profile_images.length;
			final int member_count = members.size();
			// Slots past the member count are cancelled and blanked; with 2 members, slots 3 and 4
			// end up empty, so a reused cell shows no earlier group's faces.
			for (int i = 0; i < image_count; i++) {
				final ImageView image_view = user_profile_images[i];
				if (i < member_count) {
					mImageLoader.displayProfileImage(members.get(i), image_view);
				} else {
					mImageLoader.cancelDisplaying(image_view);
					image_view.setImageDrawable(null);
				}
			}
			text1.setText(item.getName());
			profile_images_container.setVisibility(View.VISIBLE);
			add_group_indicator.setVisibility(View.GONE);
		} else {
			text1.setText(R.string.create);
			profile_images_container.setVisibility(View.GONE);
			add_group_indicator.setVisibility(View.VISIBLE);
		}
		return view;
	}
}
