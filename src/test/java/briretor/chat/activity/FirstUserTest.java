package briretor.chat.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import briretor.chat.AppTestRunner;
import briretor.chat.CatchChatApplication;
import briretor.chat.Constants;
import briretor.chat.R;
import briretor.chat.adapter.FriendsGridAdapter;
import briretor.chat.model.ParcelableUser;
import briretor.chat.provider.CatchChatDataStore.Friends;
import briretor.chat.stubserver.ChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first user: from the launcher through the welcome screen and sign-up (profile, phone number,
 * the code the stand-in service texted) to an account and the main screen showing the official
 * friend.
 */
@RunWith(AppTestRunner.class)
public class FirstUserTest implements Constants {

    private ChatServer mServer;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mServer = new ChatServer(0).start();
        mApp = RuntimeEnvironment.getApplication();
        mApp.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_API_URL, mServer.getBaseUrl()).putBoolean(KEY_PROXY_ENABLED, true)
                .putString(KEY_PROXY_HOST, "127.0.0.1").putString(KEY_PROXY_PORT, String.valueOf(mServer.getPort()))
                .commit();
        ((CatchChatApplication) mApp).onCreate();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Runs the main looper until the condition holds, while background tasks talk to the server.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("timed out");
    }

    /**
     * Starts the activity the last one started, as the system would.
     */
    private <T extends Activity> T next(Class<T> cls) {
        final Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Runs the services the app started, as the system would.
     */
    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            // Robolectric lists the binding too, which runs no command.
            if (intent.getAction() == null) continue;
            try {
                final Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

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
