/*
 * Teaches a long press on the first cell of the friends grid, with the official entry moved to the
 * top. On attach it replaces the grid's click and long-click listeners with this controller and
 * anchors a tooltip on the first visible cell. Plain taps go to the empty onItemClick and do
 * nothing. A long press at position 0 removes tooltips, restores the grid fragment's listeners,
 * advances the tutorial and then forwards the press to the grid fragment, returning that result. A
 * tap on the tooltip advances without forwarding anything.
 */
package briretor.chat.util.tutorial;

import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import briretor.chat.R;
import briretor.chat.activity.MainActivity;
import briretor.chat.fragment.TutorialsFragment;
import briretor.chat.util.ThemeUtils;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

public class SendVideoToOfficialController extends TutorialsFragment.TutorialController implements ToolTipView.OnToolTipViewClickedListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	@Override
	protected void onAttached(final TutorialsFragment fragment) {
		super.onAttached(fragment);
		final FragmentActivity activity = fragment.getActivity();
		if (activity instanceof MainActivity) {
			final MainActivity main = (MainActivity) activity;
			final MainActivity.FriendsGridFragment friendsGridFragment = main.getFriendsGridFragment();
			final ToolTipRelativeLayout toolTipContainer = main.getToolTipContainer();
			if (friendsGridFragment == null || toolTipContainer == null) return;

			friendsGridFragment.setOfficialOnTop(true);

			toolTipContainer.removeAllToolTips();
			final GridView gridView = friendsGridFragment.getGridView();
			gridView.setOnItemClickListener(this);
			gridView.setOnItemLongClickListener(this);
			final View anchorView = gridView.getChildAt(0);
			if (anchorView != null) {
				final Spanned message = Html.fromHtml(fragment.getString(R.string.send_video_to_official_tip));
				final ToolTip toolTip = ThemeUtils.getThemedToolTip(activity, message);
				final ToolTipView toolTipView = toolTipContainer.showToolTipForView(toolTip, anchorView);
				toolTipView.setOnToolTipViewClickedListener(this);
			}
		}
	}

	@Override
	public void onToolTipViewClicked(ToolTipView toolTipView) {
		// A tooltip tap skips the long-press action and advances directly.
		showNextTutorial();
	}

	private void showNextTutorial() {
		final TutorialsFragment fragment = getFragment();
		if (fragment == null) return;
		final FragmentActivity activity = fragment.getActivity();
		if (activity instanceof MainActivity) {
			final MainActivity main = (MainActivity) activity;
			final MainActivity.FriendsGridFragment friendsGridFragment = main.getFriendsGridFragment();
			final GridView gridView = friendsGridFragment.getGridView();
			// Listeners are restored before advancing, so if the next step installs its own
			// listeners during that call they are not overwritten.
			gridView.setOnItemClickListener(friendsGridFragment);
			gridView.setOnItemLongClickListener(friendsGridFragment);
			fragment.showNextTutorial();
		}
	}

	/**
	 * With the grid's own click listener replaced, this empty handler makes taps on every cell do
	 * nothing during this step.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Long presses at any other position return false, so they are reported as not consumed
		// and are not forwarded.
		if (position != 0) return false;
		final TutorialsFragment fragment = getFragment();
		if (fragment == null) return false;
		final FragmentActivity activity = fragment.getActivity();
		// Stays false when the activity is not a MainActivity.
		boolean ret = false;
		if (activity instanceof MainActivity) {
			final MainActivity main = (MainActivity) activity;
			final MainActivity.FriendsGridFragment friendsGridFragment = main.getFriendsGridFragment();
			final ToolTipRelativeLayout toolTipContainer = main.getToolTipContainer();
			toolTipContainer.removeAllToolTips();
			// Unlike the photo step, the tutorial advances before the gesture is forwarded, and
			// the grid fragment's return value decides whether the long press counts as consumed.
			showNextTutorial();
			ret = friendsGridFragment.onItemLongClick(parent, view, position, id);
		}
		return ret;
	}
}
