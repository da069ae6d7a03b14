/*
 * Guides the user to open a received message from the unread-count badge. On attach it skips
 * straight to the next tutorial when the badge is hidden; otherwise it puts the official entry on
 * top, anchors a tooltip on the badge and takes over the badge's click and the activity's message
 * open and close events. Tapping the tooltip or the badge removes tooltips and makes the message
 * visible. onMessageOpen then shows the message viewer's tutorial overlay, and onMessageClose
 * hides it and advances. onDetached unregisters the listener and hands the badge click back to the
 * activity, so each attach needs a matching detach.
 */
package briretor.chat.util.tutorial;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;

import briretor.chat.R;
import briretor.chat.activity.MainActivity;
import briretor.chat.fragment.MessagesViewerFragment;
import briretor.chat.fragment.TutorialsFragment;
import briretor.chat.util.ThemeUtils;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

public class ReceivedOfficialPhotoController extends TutorialsFragment.TutorialController implements MainActivity.MessageOpenListener,
		ToolTipView.OnToolTipViewClickedListener, View.OnClickListener {

	/**
	 * Only a result with request code 301 advances the tutorial; any other code returns false and
	 * is left for other handlers.
	 */
	private static final int REQUEST_OPEN_MESSAGES = 301;

	@Override
	protected void onAttached(final TutorialsFragment fragment) {
		super.onAttached(fragment);
		final FragmentActivity activity = fragment.getActivity();
		if (activity instanceof MainActivity) {
			final MainActivity main = (MainActivity) activity;
			final View unreadCountView = main.findViewById(R.id.unread_count);
			final ToolTipRelativeLayout toolTipContainer = main.getToolTipContainer();
			// If either view is missing, this step neither shows a tooltip nor advances.
			if (unreadCountView == null || toolTipContainer == null) return;
			// A hidden badge means there is no unread message to open, so the step is skipped.
			if (unreadCountView.getVisibility() != View.VISIBLE) {
				fragment.showNextTutorial();
			} else {
				final MainActivity.FriendsGridFragment friendsGridFragment = main.getFriendsGridFragment();
				if (friendsGridFragment != null) {
					friendsGridFragment.setOfficialOnTop(true);
				}
				toolTipContainer.removeAllToolTips();
				final CharSequence tipMessage = Html.fromHtml(fragment.getString(R.string.received_official_photo_tip));
				final ToolTip toolTip = ThemeUtils.getThemedToolTip(activity, tipMessage);
				final ToolTipView toolTipView = toolTipContainer.showToolTipForView(toolTip, unreadCountView);
				toolTipView.setOnToolTipViewClickedListener(this);
				// Registration makes the activity report message opening and closing to this
				// controller.
				main.registerMessageOpenListener(this);
				// Replaces the badge's normal click handler for the duration of this step.
				main.findViewById(R.id.unread_count).setOnClickListener(this);
			}
		}
	}

	@Override
	protected void onDetached(final TutorialsFragment fragment) {
		super.onDetached(fragment);
		final FragmentActivity activity = fragment.getActivity();
		if (activity instanceof MainActivity) {
			final MainActivity main = (MainActivity) activity;
			main.unregisterMessageOpenListener(this);
			// The badge click goes back to the activity, which therefore serves as a
			// View.OnClickListener.
			main.findViewById(R.id.unread_count).setOnClickListener(main);
		}
	}

	@Override
	protected boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns true only for a matching request code with an attached fragment; resultCode and
		// data are not read.
		switch (requestCode) {
			case REQUEST_OPEN_MESSAGES: {
				final TutorialsFragment fragment = getFragment();
				if (fragment == null) return false;
				fragment.showNextTutorial();
				return true;
			}
		}
		return false;
	}

	@Override
	public void onToolTipViewClicked(ToolTipView toolTipView) {
		openMessage();
	}

	/**
	 * Shared by the tooltip tap and the badge tap, so both gestures lead to the same result.
	 */
	private void openMessage() {
		final TutorialsFragment fragment = getFragment();
		if (fragment == null) return;
		final FragmentActivity activity = fragment.getActivity();
		if (activity instanceof MainActivity) {
			final MainActivity main = (MainActivity) activity;
			final ToolTipRelativeLayout toolTipContainer = main.getToolTipContainer();
			toolTipContainer.removeAllToolTips();
			main.setMessageVisible(true);
		}
	}

	@Override
	public void onMessageOpen() {
		final TutorialsFragment fragment = getFragment();
		if (fragment == null) return;
		final FragmentActivity activity = fragment.getActivity();
		if (activity instanceof MainActivity) {
			final MainActivity main = (MainActivity) activity;
			final MessagesViewerFragment messagesViewerFragment = main.getMessagesViewerFragment();
			if (messagesViewerFragment != null) {
				// The step does not advance while the message is open; the viewer shows its own
				// tutorial overlay instead.
				messagesViewerFragment.showTutorials();
			}
		}
	}

	@Override
	public void onMessageClose() {
		final TutorialsFragment fragment = getFragment();
		if (fragment == null) return;
		final FragmentActivity activity = fragment.getActivity();
		if (activity instanceof MainActivity) {
			final MainActivity main = (MainActivity) activity;
			final MessagesViewerFragment messagesViewerFragment = main.getMessagesViewerFragment();
			messagesViewerFragment.hideTutorials();
			// Advancing happens only after the viewer's overlay is hidden, when the user closes
			// the message.
			fragment.showNextTutorial();
		}
	}

	@Override
	public void onClick(final View v) {
		openMessage();
	}
}
