/*
 * Methods a host implements to report its current fragment, move to the next page and control its
 * next button.
 */
package briretor.chat.activity.iface;

import android.support.v4.app.Fragment;

public interface ISignInSignUpActivity {

	Fragment getCurrentFragment();

	void gotoNextPage();

	void setNextButtonText(CharSequence text);

	void setNextButtonEnabled(boolean enabled);
}
