/*
 * Shows up to twelve users as overlapping square avatar items whose spread, and this view's width,
 * are fitted to the parent's width. setUsers replaces all items and loads each avatar through the
 * application's image loader. updateChildLayout then sets each item's left margin around the
 * middle and resizes this view. That layout runs again after a size change, or while the set width
 * hasn't been applied yet. Pressed and activated changes reach the EffectViewHelper only when its
 * state flips.
 */
package briretor.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import briretor.chat.CatchChatApplication;
import briretor.chat.R;
import briretor.chat.model.ParcelableUser;
import briretor.chat.util.ImageLoaderWrapper;
import briretor.chat.view.helper.EffectViewHelper;

import java.util.ArrayList;

public class SelectedUsersContainer extends FrameLayout {
	private static final int MAX_USERS_COUNT = 12;

	private final LayoutInflater mInflater;
	private final EffectViewHelper mHelper;
	private final ImageLoaderWrapper mImageLoader;
	private ArrayList<ParcelableUser> mUsers;
	private String mGroupName;

	public SelectedUsersContainer(Context context) {
		this(context, null);
	}

	public SelectedUsersContainer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SelectedUsersContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (isInEditMode()) {
			// There is no image loader in the layout editor, and setUsers skips image loading
			// there.
			mImageLoader = null;
		} else {
			mImageLoader = CatchChatApplication.getInstance(context).getImageLoaderWrapper();
		}
		mInflater = LayoutInflater.from(context);
		mHelper = new EffectViewHelper(this);
	}

	public ParcelableUser[] getUsers() {
		return mUsers == null ? null : mUsers.toArray(new ParcelableUser[mUsers.size()]);
	}

	public void setUsers(ArrayList<ParcelableUser> users) {
		// Stores the caller's list itself; null removes every item.
		mUsers = users;
		removeAllViews();
		if (users != null) {
			final int j = Math.min(users.size(), MAX_USERS_COUNT);
			for (int i = 0; i < j; i++) {
				final View view = mInflater.inflate(R.layout.item_selected_user, this, false);
				// Each item is inserted at index 0, so the first user ends up as the last child.
				addView(view, 0);
				final ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
				if (isInEditMode()) continue;
				mImageLoader.displayProfileImage(users.get(i), icon);
			}
			updateChildLayout();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateChildLayout();
	}

	private void updateChildLayout() {
		// Needs a ViewGroup parent; nothing is laid out until the parent's width and this view's
		// height are known.
		final ViewGroup parentViewGroup = (ViewGroup) getParent();
		final int parentWidth = parentViewGroup.getWidth();
		final int h = getHeight();

		if (parentWidth == 0 || h == 0) return;
		final int itemWidth = h;
		final int childCount = getChildCount();
		final boolean hasMiddle = childCount % 2 == 1;
		final int middle = childCount / 2;

		final float contentWidth = parentWidth - getPaddingLeft() - getPaddingRight();

		// Spacing is a quarter of an item unless that would overflow the parent: with h 40,
		// content width 300 and three items, min(10, 260 / 2) = 10.
		final float itemDistance = Math.min(itemWidth / 4f, (contentWidth - itemWidth) / (childCount - 1));

		for (int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);
			final LayoutParams childParams = (LayoutParams) child.getLayoutParams();
			if (hasMiddle) {
				// Odd counts centre the middle item: three items at spacing 10 get margins 10, 0
				// and -10.
				childParams.leftMargin = Math.round((middle - i) * itemDistance);
			} else {
				// Even counts shift by half a step: four items at spacing 10 get 15, 5, -5 and
				// -15.
				childParams.leftMargin = Math.round((middle - i) * itemDistance - itemDistance / 2);
			}
			updateViewLayout(child, childParams);
		}
		final ViewGroup.LayoutParams params = getLayoutParams();
		// Width covers one item plus each step, so three items give 40 + 2 × 10 = 60.
		params.width = Math.max(itemWidth, Math.round(itemWidth + (childCount - 1) * itemDistance));
		setLayoutParams(params);

		// The new width isn't applied until the next layout pass, so the margins are recomputed
		// once it is.
		if (getWidth() != params.width) {
			// LayoutParams changed, relayout again.
			post(new Runnable() {
				@Override
				public void run() {
					updateChildLayout();
				}
			});
		}
	}

	public void clearUsers() {
		setUsers(null);
	}

	@Override
	public void setPressed(final boolean pressed) {
		// updateButtonState runs only when the helper's state differs across the super call.
		final boolean oldState = mHelper.getState();
		super.setPressed(pressed);
		final boolean state = mHelper.getState();
		if (oldState != state) {
			mHelper.updateButtonState();
		}
	}

	@Override
	public void setActivated(boolean activated) {
		final boolean oldState = mHelper.getState();
		super.setActivated(activated);
		final boolean state = mHelper.getState();
		if (oldState != state) {
			mHelper.updateButtonState();
		}
	}

	public void setGroupName(String groupName) {
		mGroupName = groupName;
	}

	public String getGroupName() {
		return mGroupName;
	}
}
