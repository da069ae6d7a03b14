/*
 * Guides the user to tap the first cell of the friends grid, with the official entry moved to the
 * top. On attach it takes over the grid's click and long-click listeners and anchors a tooltip on
 * the first visible cell. A tap at position 0 is forwarded to the grid fragment's own handler,
 * then tooltips are removed and the tutorial advances; a tap on the tooltip advances without
 * forwarding. Before advancing, showNextTutorial hands both grid listeners back to the grid
 * fragment, so later steps start from the normal grid behaviour.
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

public class SendPhotoToOfficialController extends TutorialsFragment.TutorialController implements ToolTipView.OnToolTipViewClickedListener,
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
			// Both listeners are replaced, so during this step taps on other cells and all long
			// presses do nothing.
			gridView.setOnItemClickListener(this);
			gridView.setOnItemLongClickListener(this);
			// The anchor is the first visible cell, the same position onItemClick accepts; with no
			// laid-out cells no tooltip is shown, but a tap at position 0 still advances.
			final View anchorView = gridView.getChildAt(0);
			if (anchorView != null) {
				final Spanned message = Html.fromHtml(fragment.getString(R.string.send_photo_to_official_tip));
				final ToolTip toolTip = ThemeUtils.getThemedToolTip(activity, message);
				final ToolTipView toolTipView = toolTipContainer.showToolTipForView(toolTip, anchorView);
				toolTipView.setOnToolTipViewClickedListener(this);
			}
		}
	}

	@Override
	public void onToolTipViewClicked(ToolTipView toolTipView) {
		// A tooltip tap advances without performing the cell's normal action.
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
			// Listeners are restored before the fragment advances; if the next step installs its
			// own grid listeners during that call, restoring afterwards would overwrite them.
			gridView.setOnItemClickListener(friendsGridFragment);
			gridView.setOnItemLongClickListener(friendsGridFragment);
			fragment.showNextTutorial();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only position 0 counts: a tap at position 2, for example, is neither forwarded nor
		// advances the tutorial.
		if (position != 0) return;
		final TutorialsFragment fragment = getFragment();
		if (fragment == null) return;
		final FragmentActivity activity = fragment.getActivity();
		if (activity instanceof MainActivity) {
			final MainActivity main = (MainActivity) activity;
			final MainActivity.FriendsGridFragment friendsGridFragment = main.getFriendsGridFragment();
			// The normal tap action runs first, then tooltips are cleared and the tutorial
			// advances.
			friendsGridFragment.onItemClick(parent, view, position, id);
			final ToolTipRelativeLayout toolTipContainer = main.getToolTipContainer();
			toolTipContainer.removeAllToolTips();
			showNextTutorial();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Long presses are not handled in this step; false reports them as not consumed.
		return false;
	}
}
