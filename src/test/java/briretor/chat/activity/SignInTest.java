/*
 * Signs users in three ways: with a password, with an SMS code, and by resetting a password by
 * phone. openSignIn stores the welcome screen and its for-result request in fields. assertSignedIn
 * later hands the sign-in result back through them, so it must follow openSignIn in the same test.
 * The account is then checked in AccountManager, and the app is followed from the launcher to the
 * main screen. Codes are read from mServer by username or by phone number, matching what each
 * screen asked for.
 */
package briretor.chat.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import briretor.chat.AppTestCase;
import briretor.chat.R;
import briretor.chat.api.NewUser;
import briretor.chat.api.User;
import briretor.chat.util.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signing in from the welcome screen, with the password or with a code the service texts, and
 * resetting a forgotten password by phone.
 */
public class SignInTest extends AppTestCase {

    /**
     * Both fields are set by openSignIn and read by assertSignedIn.
     */
    private WelcomeActivity mWelcome;
    private ShadowActivity.IntentForResult mRequest;

    private SignInActivity openSignIn() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        mWelcome = next(WelcomeActivity.class);
        mWelcome.findViewById(R.id.sign_in).performClick();
        // The sign-in button starts SignInActivity for a result; this request is what
        // assertSignedIn answers later.
        mRequest = shadowOf(mWelcome).getNextStartedActivityForResult();
        // SignInActivity is built with the very intent the welcome screen sent.
        final SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, mRequest.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return signIn;
    }

    /**
     * Hands the sign-in result back to the welcome screen and checks the account it added.
     */
    private void assertSignedIn(SignInActivity signIn, User user) {
        // Replays the sign-in screen's result code and intent into the welcome screen, as the
        // system would on finish.
        shadowOf(mWelcome).receiveResult(mRequest.intent, shadowOf(signIn).getResultCode(),
                shadowOf(signIn).getResultIntent());
        final AccountManager am = AccountManager.get(mApp);
        final Account account = Utils.getCurrentAccount(mApp);
        assertEquals(user.getUsername(), account.name);
        assertEquals(user.getId(), am.getUserData(account, USER_DATA_ID));
        // A stored auth token of AUTH_TOKEN_TYPE is required, not just the account name and id.
        assertNotNull(am.peekAuthToken(account, AUTH_TOKEN_TYPE));
        // With the account in place, the welcome screen goes on through the launcher to the main
        // screen.
        next(LauncherActivity.class);
        next(MainActivity.class);
    }

    @Test
    public void signInWithPassword() throws Exception {
        final User user = createUser("dave", "secret");
        final SignInActivity signIn = openSignIn();
        ((EditText) signIn.findViewById(R.id.sign_in_username)).setText("dave");
        final EditText password = (EditText) signIn.findViewById(R.id.sign_in_password);

        // A wrong password: an error, and the screen stays.
        password.setText("wrong");
        signIn.findViewById(R.id.sign_in_next).performClick();
        // A failed login shows the "unable_to_login" fragment and keeps the screen open, so the
        // same screen can retry.
        waitFor(() -> signIn.getSupportFragmentManager().findFragmentByTag("unable_to_login") != null);
        assertFalse(signIn.isFinishing());

        password.setText("secret");
        signIn.findViewById(R.id.sign_in_next).performClick();
        // Finishing is the sign that the login succeeded and a result was set.
        waitFor(signIn::isFinishing);
        assertSignedIn(signIn, user);
    }

    @Test
    public void signInWithCodeSentBySms() throws Exception {
        final User user = createUser("erin", "secret");
        final SignInActivity signIn = openSignIn();
        ((EditText) signIn.findViewById(R.id.sign_in_username)).setText("erin");
        // The forgot-password label switches this screen to sign-in by SMS code, so the next tap
        // asks for a code.
        signIn.findViewById(R.id.forgot_password_label).performClick();
        signIn.findViewById(R.id.sign_in_next).performClick();
        final ViewPager pages = (ViewPager) signIn.findViewById(R.id.view_pager);
        // Page 1 of the pager is the code entry page.
        waitFor(() -> pages.getCurrentItem() == 1);

        ((EditText) signIn.findViewById(R.id.sms_verify_code)).setText(mServer.getLastSmsCode("erin"));
        signIn.findViewById(R.id.sign_in_next).performClick();
        waitFor(signIn::isFinishing);
        assertSignedIn(signIn, user);
    }

    @Test
    public void resetPasswordByPhoneAndSignIn() throws Exception {
        // The user is created with a phone number through the client directly, since the reset
        // looks the user up by phone.
        final User user = Utils.getCatchChatInstance(mApp).createUser(new NewUser("frank", "old")
                .countryCode("86").phoneNumber("13800000002"));
        final ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((EditText) reset.findViewById(R.id.country_code)).setText("86");
        ((EditText) reset.findViewById(R.id.phone_number)).setText("13800000002");
        reset.findViewById(R.id.sign_in_next).performClick();
        final ViewPager pages = (ViewPager) reset.findViewById(R.id.view_pager);
        // The code is sent once the pager reaches its second page; here it is looked up by phone
        // number instead of username.
        waitFor(() -> pages.getCurrentItem() == 1);

        ((EditText) reset.findViewById(R.id.verify_code)).setText(mServer.getLastSmsCode("13800000002"));
        ((EditText) reset.findViewById(R.id.new_password)).setText("new");
        reset.findViewById(R.id.sign_in_next).performClick();
        waitFor(reset::isFinishing);
        // RESULT_OK plus the user's id, name and username come back in the result intent.
        assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
        final Intent result = shadowOf(reset).getResultIntent();
        assertEquals(user.getId(), result.getStringExtra("id"));
        assertEquals("frank", result.getStringExtra("name"));
        assertEquals("frank", result.getStringExtra("username"));
        // The token it returns is one the service accepts, and the new password works.
        assertEquals(user.getId(), Utils.getCatchChatInstanceByToken(mApp, result.getStringExtra("token"))
                .getUser().getId());
        // The new password logs in, so the reset replaced "old".
        assertEquals(user.getId(), Utils.getCatchChatInstance(mApp).loginWithPassword("frank", "new").getId());
    }
}
