/*
 * Base activity that applies ThemeUtils' open and close transition animations and rebuilds the
 * action bar logo from the title whenever the title changes.
 */
package briretor.chat.activity;

import android.app.ActionBar;
import android.os.Bundle;

import briretor.chat.util.ThemeUtils;

public class BaseThemedFragmentActivity extends BaseFragmentActivity {

	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish() so that the pending close transition is replaced by the themed
		// animation.
		ThemeUtils.overrideActivityCloseAnimation(this);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		ThemeUtils.overrideActivityOpenAnimation(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onTitleChanged(final CharSequence title, final int color) {
		super.onTitleChanged(title, color);
		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setLogo(ThemeUtils.createActionBarTitleLogo(this, title));
		}
	}
}
