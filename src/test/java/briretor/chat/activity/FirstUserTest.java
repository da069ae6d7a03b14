package briretor.chat.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import briretor.chat.AppTestCase;
import briretor.chat.R;
import briretor.chat.adapter.FriendsGridAdapter;
import briretor.chat.model.ParcelableUser;
import briretor.chat.provider.CatchChatDataStore.Friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first user: from the launcher through the welcome screen and sign-up (profile, phone number,
 * the code the stand-in service texted) to an account and the main screen showing the official
 * friend.
 */
public class FirstUserTest extends AppTestCase {

    @Test
    public void signUpAndSeeTheOfficialFriend() throws Exception {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        final WelcomeActivity welcome = next(WelcomeActivity.class);
        welcome.findViewById(R.id.sign_up).performClick();
        final ShadowActivity.IntentForResult signUpRequest = shadowOf(welcome).getNextStartedActivityForResult();
        final SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, signUpRequest.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        ((EditText) signUp.findViewById(R.id.edit_username)).setText("alice");
        ((EditText) signUp.findViewById(R.id.edit_password)).setText("secret");
        signUp.findViewById(R.id.sign_up_next).performClick();
        final ViewPager pages = (ViewPager) signUp.findViewById(R.id.view_pager);
        waitFor(() -> pages.getCurrentItem() == 1);

        ((EditText) signUp.findViewById(R.id.country_code)).setText("86");
        ((EditText) signUp.findViewById(R.id.phone_number)).setText("13800000001");
        signUp.findViewById(R.id.sign_up_next).performClick();
        waitFor(() -> pages.getCurrentItem() == 2);

        ((EditText) signUp.findViewById(R.id.sms_verify_code)).setText(mServer.getLastSmsCode("13800000001"));
        signUp.findViewById(R.id.sign_up_next).performClick();
        waitFor(signUp::isFinishing);

        shadowOf(welcome).receiveResult(signUpRequest.intent, shadowOf(signUp).getResultCode(),
                shadowOf(signUp).getResultIntent());
        final Account[] accounts = AccountManager.get(mApp).getAccountsByType(ACCOUNT_TYPE);
        assertEquals(1, accounts.length);
        assertEquals("alice", accounts[0].name);

        next(LauncherActivity.class);
        final MainActivity main = next(MainActivity.class);
        runStartedServices();
        final String accountId = AccountManager.get(mApp).getUserData(accounts[0], USER_DATA_ID);
        waitFor(() -> {
            try (Cursor c = mApp.getContentResolver().query(Friends.CONTENT_URI, null, Friends.ACCOUNT_ID + " = ? AND "
                    + Friends.USER_ID + " = ?", new String[]{accountId, OFFICIAL_ACCOUNT_ID}, null)) {
                return c.getCount() == 1;
            }
        });
        final FriendsGridAdapter adapter = (FriendsGridAdapter) main.getFriendsGridFragment().getGridView().getAdapter();
        waitFor(() -> {
            for (int i = 0; i < adapter.getActualCount(); i++) {
                final ParcelableUser user = adapter.getUser(i);
                if (user != null && OFFICIAL_ACCOUNT_ID.equals(user.getId())) return true;
            }
            return false;
        });
        assertTrue(main.getFriendsGridFragment().getGridView().getCount() > 0);
    }
}
