/*
 * Backs a sticky-header grid for a group: three headers (group name, members, delete group), with
 * every cell placed under the members header. The cells are the group's members from setGroup,
 * followed by one extra "edit members" cell that getCount adds on top of the stored users. getView
 * tells that cell apart by comparing its position with getActualCount, the number of real users.
 * The name header shows mGroupName from setGroupName. Member names show only after
 * setDisplayUsername turns them on.
 */
package briretor.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import briretor.chat.CatchChatApplication;
import briretor.chat.R;
import briretor.chat.model.Group;
import briretor.chat.model.User;
import briretor.chat.util.ImageLoaderWrapper;
import briretor.chat.util.Utils;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

public class GroupMembersGridAdapter extends ArrayAdapter<User> implements StickyGridHeadersBaseAdapter {
	/**
	 * Header indices used by getCountForHeader and getHeaderView; the values 0 to 2 match the
	 * three headers getNumHeaders reports.
	 */
	public static final int HEADER_POSITION_GROUP_MEMBER = 1;

	public static final int HEADER_POSITION_NAME = 0;
	public static final int HEADER_POSITION_DELETE_GROUP = 2;
	private final ImageLoaderWrapper mImageLoader;
	private final LayoutInflater mInflater;
	private Group mGroup;
	private String mGroupName;
	private boolean mShouldDisplayName;

	public GroupMembersGridAdapter(final Context context) {
		super(context, R.layout.grid_item_edit_group_member);
		mImageLoader = CatchChatApplication.getInstance(context).getImageLoaderWrapper();
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// Adds one cell for the trailing "edit members" entry; for example, 3 members give 4 cells
		// at positions 0 to 3.
		return super.getCount() + 1;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final View view = super.getView(position, convertView, parent);
		final ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
		final TextView text1 = (TextView) view.findViewById(android.R.id.text1);
		text1.setVisibility(mShouldDisplayName ? View.VISIBLE : View.GONE);
		// The position equal to the real user count is the edit cell; with 3 members that is
		// position 3, and any profile load pending on its icon is cancelled so it does not replace
		// the add icon.
		if (position == getActualCount()) {
			text1.setText(R.string.edit_members);
			icon.setImageResource(R.drawable.ic_round_button_add);
			mImageLoader.cancelDisplaying(icon);
		} else {
			final User user = getItem(position);
			final String displayName = Utils.getDisplayName(user);
			text1.setText(displayName);
			mImageLoader.displayProfileImage(user.getId(), displayName, user.getAvatarUrl(), icon);
		}
		return view;
	}

	@Override
	public int getCountForHeader(int i) {
		switch (i) {
			case HEADER_POSITION_GROUP_MEMBER:
				// All cells, the extra edit cell included, sit under the members header; the name
				// and delete headers hold no cells.
				return getCount();
			case HEADER_POSITION_DELETE_GROUP:
				return 0;
			case HEADER_POSITION_NAME:
				return 0;
			default:
				// Any index other than the three headers is rejected.
				throw new UnsupportedOperationException();
		}
	}

	@Override
	public int getNumHeaders() {
		return 3;
	}

	@Override
	public View getHeaderView(final int position, View convertView, final ViewGroup parent) {
		// The grid may hand back a header view made for another position, so one without this
		// header's own view is inflated anew.
		switch (position) {
			case HEADER_POSITION_NAME: {
				if (convertView == null || convertView.findViewById(R.id.group_name) == null) {
					convertView = mInflater.inflate(R.layout.list_item_group_name, parent, false);
				}
				break;
			}
			case HEADER_POSITION_GROUP_MEMBER: {
				if (convertView == null || convertView.findViewById(R.id.list_header_title) == null) {
					convertView = mInflater.inflate(R.layout.list_item_section_header, parent, false);
				}
				break;
			}
			case HEADER_POSITION_DELETE_GROUP: {
				// The delete-group layout has neither of the other two headers' views, so a
				// passed-in view holding either one is replaced.
				if (convertView == null || convertView.findViewById(R.id.group_name) != null
						|| convertView.findViewById(R.id.list_header_title) != null) {
					convertView = mInflater.inflate(R.layout.list_item_section_delete_group, parent, false);
				}
				break;
			}
			default:
				throw new IllegalStateException();
		}
		// By this point the view is the right layout for the position, so the lookups below find
		// their views.
		switch (position) {
			case HEADER_POSITION_NAME: {
				final TextView name = (TextView) convertView.findViewById(R.id.group_name);
				name.setText(mGroupName);
				break;
			}
			case HEADER_POSITION_GROUP_MEMBER: {
				final TextView title = (TextView) convertView.findViewById(R.id.list_header_title);
				title.setText(R.string.group_members);
				break;
			}
			case HEADER_POSITION_DELETE_GROUP: {
				break;
			}
			default:
				throw new IllegalStateException();
		}
		return convertView;
	}

	public Group getGroup() {
		return mGroup;
	}

	public void setGroup(final Group group) {
		// Clears first so the old group's members do not remain; a null group leaves only the edit
		// cell.
		clear();
		mGroup = group;
		if (group != null) {
			addAll(group.getFriends());
		}
	}

	public void setDisplayUsername(final boolean display) {
		if (mShouldDisplayName != display) {
			mShouldDisplayName = display;
			notifyDataSetChanged();
		}
	}

	public void setGroupName(final String name) {
		mGroupName = name;
		// Notifies observers that the data is invalid; the name header reads mGroupName on its
		// next bind.
		notifyDataSetInvalidated();
	}

	/**
	 * Real member count, without the extra cell that getCount adds.
	 */
	private int getActualCount() {
		return super.getCount();
	}
}
