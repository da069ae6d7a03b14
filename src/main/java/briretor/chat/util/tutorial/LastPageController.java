/*
 * Drives the final tutorial page: it inflates the gestures layout, anchors a themed tooltip on the
 * first cell of the friends grid, and ends the tutorial after a click. A tap on the tooltip, or a
 * tap on the page while a tooltip is shown, posts a FinishTutorialRunnable that calls
 * finishTutorial five seconds later. A tap with no tooltip showing finishes at once.
 * finishTutorial resets the grid ordering, advances the tutorial fragment and stores
 * "tutorials_shown" in shared preferences, and mFinishCalled limits these steps to a single run
 * even when several delayed runnables fire.
 */
package briretor.chat.util.tutorial;

import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import briretor.chat.Constants;
import briretor.chat.R;
import briretor.chat.activity.MainActivity;
import briretor.chat.fragment.TutorialsFragment;
import briretor.chat.util.ThemeUtils;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

public class LastPageController extends TutorialsFragment.TutorialController implements Constants, ToolTipView.OnToolTipViewClickedListener,
		View.OnClickListener {

	/**
	 * Delay in milliseconds before a scheduled finish runs: 5 * 1000 = 5000 ms.
	 */
	private static final long TUTORIAL_CHANGE_DELAY = 5 * 1000;
	/**
	 * Set by the first finishTutorial call so that every later call returns at once; nothing in
	 * this class clears it.
	 */
	private boolean mFinishCalled;

	@Override
	public void onToolTipViewClicked(ToolTipView toolTipView) {
		TutorialsFragment fragment = getFragment();
		if (fragment == null) return;
		// The tooltip is left in place and only a finish is scheduled, so repeated taps post
		// several runnables, which the mFinishCalled guard reduces to one finish.
		toolTipView.postDelayed(new FinishTutorialRunnable(this), TUTORIAL_CHANGE_DELAY);
	}

	@Override
	protected void onAttached(final TutorialsFragment fragment) {
		super.onAttached(fragment);
		final FragmentActivity activity = fragment.getActivity();
		if (activity instanceof MainActivity) {
			final MainActivity main = (MainActivity) activity;
			final MainActivity.FriendsGridFragment friendsGridFragment = main.getFriendsGridFragment();
			final ToolTipRelativeLayout toolTipContainer = main.getToolTipContainer();
			if (friendsGridFragment == null || toolTipContainer == null) return;

			// Clears tooltips left by earlier tutorial steps before anchoring this one.
			toolTipContainer.removeAllToolTips();
			final ViewGroup friendsGrid = friendsGridFragment.getGridView();
			// Child 0 is the first visible cell; if the grid has no laid-out children yet, no
			// tooltip appears and the page is finished only by tapping it.
			final View anchorView = friendsGrid.getChildAt(0);
			if (anchorView != null) {
				final Spanned message = Html.fromHtml(fragment.getString(R.string.tutorial_message_finished));
				final ToolTip toolTip = ThemeUtils.getThemedToolTip(activity, message);
				final ToolTipView toolTipView = toolTipContainer.showToolTipForView(toolTip, anchorView);
				// Routes a tap on the tooltip to onToolTipViewClicked.
				toolTipView.setOnToolTipViewClickedListener(this);
			}
		}
	}

	@Override
	protected View onCreateView(final LayoutInflater inflater, final ViewGroup container) {
		return inflater.inflate(R.layout.tutorial_page_gestures, container, false);
	}

	@Override
	protected void onViewCreated(final View view) {
		super.onViewCreated(view);
		// The whole page is the click target, not a single button.
		view.setOnClickListener(this);
	}

	@Override
	public void onClick(final View v) {
		final TutorialsFragment fragment = getFragment();
		if (fragment == null) return;
		final FragmentActivity activity = fragment.getActivity();
		if (activity instanceof MainActivity) {
			final MainActivity main = (MainActivity) activity;
			final ToolTipRelativeLayout toolTipContainer = main.getToolTipContainer();
			// A child count above zero means a tooltip is still shown, so that tap only dismisses
			// it and schedules the finish; a tap with nothing shown finishes immediately.
			if (toolTipContainer.getChildCount() > 0) {
				toolTipContainer.removeAllToolTips();
				v.postDelayed(new FinishTutorialRunnable(this), TUTORIAL_CHANGE_DELAY);
			} else {
				finishTutorial();
			}
		}
	}

	private void finishTutorial() {
		if (mFinishCalled) return;
		final TutorialsFragment fragment = getFragment();
		// The flag is set before the fragment check, so even a call that finds no fragment counts
		// as the one finish.
		mFinishCalled = true;
		if (fragment == null) return;
		final FragmentActivity activity = fragment.getActivity();
		if (activity instanceof MainActivity) {
			final MainActivity main = (MainActivity) activity;
			final MainActivity.FriendsGridFragment friendsGridFragment = main.getFriendsGridFragment();
			if (friendsGridFragment != null) {
				// Reverses the setOfficialOnTop(true) made by the earlier official steps.
				friendsGridFragment.setOfficialOnTop(false);
			}
			fragment.showNextTutorial();

			final SharedPreferences prefs = main.getSharedPreferences();
			final SharedPreferences.Editor edit = prefs.edit();
			// apply writes the flag asynchronously without blocking the UI thread.
			edit.putBoolean("tutorials_shown", true);
			edit.apply();
		}
	}

	/**
	 * A static nested class holds the controller through an explicit field rather than an implicit
	 * outer reference.
	 */
	private static class FinishTutorialRunnable implements Runnable {

		private final LastPageController controller;

		FinishTutorialRunnable(LastPageController controller) {
			this.controller = controller;
		}

		@Override
		public void run() {
			controller.finishTutorial();
		}
	}
}
