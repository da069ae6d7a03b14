/*
 * Shows the welcome tutorial page and advances to the next tutorial when its start view is
 * clicked.
 */
package briretor.chat.util.tutorial;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import briretor.chat.R;
import briretor.chat.fragment.TutorialsFragment;

public class WelcomeTutorialController extends TutorialsFragment.TutorialController implements View.OnClickListener {

	@Override
	public void onClick(final View v) {
		final TutorialsFragment fragment = getFragment();
		fragment.showNextTutorial();
	}

	@Override
	protected View onCreateView(final LayoutInflater inflater, final ViewGroup container) {
		return inflater.inflate(R.layout.tutorial_page_welcome, container, false);
	}

	@Override
	protected void onViewCreated(final View view) {
		// Only the welcome_start view reacts to clicks; a tap elsewhere on the page does nothing.
		view.findViewById(R.id.welcome_start).setOnClickListener(this);
	}

}
