package briretor.chat;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import briretor.chat.activity.WelcomeActivity;
import briretor.chat.api.CatchChat;
import briretor.chat.api.CatchChatException;
import briretor.chat.api.NewUser;
import briretor.chat.api.User;
import briretor.chat.model.ParcelableUser;
import briretor.chat.stubserver.ChatServer;
import briretor.chat.util.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app started as a user would start it: the stand-in chat service on a free loopback port and
 * the app's debug settings (api_url and the proxy) pointing at it, read when the app starts. The
 * system's part (starting what the app asks for, running its services) is played here.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestCase implements Constants {

    protected ChatServer mServer;
    protected Application mApp;

    @Before
    public void startApp() throws Exception {
        mServer = new ChatServer(0).start();
        mApp = RuntimeEnvironment.getApplication();
        mApp.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_API_URL, mServer.getBaseUrl()).putBoolean(KEY_PROXY_ENABLED, true)
                .putString(KEY_PROXY_HOST, "127.0.0.1").putString(KEY_PROXY_PORT, String.valueOf(mServer.getPort()))
                .commit();
        ((CatchChatApplication) mApp).onCreate();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /**
     * Runs the main looper until the condition holds, while background tasks talk to the server.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("timed out");
    }

    /**
     * Starts the activity the app last asked for, as the system would.
     */
    protected <T extends Activity> T next(Class<T> cls) {
        final Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Runs the service commands the app started, as the system would.
     */
    protected void runStartedServices() {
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

    /**
     * A user of the stand-in service, made through the app's own client.
     */
    protected User createUser(String username, String password) throws CatchChatException {
        return Utils.getCatchChatInstance(mApp).createUser(new NewUser(username, password));
    }

    /**
     * The app's client signed in as the user, for what other users do.
     */
    protected CatchChat client(User user) {
        return Utils.getCatchChatInstance(mApp, user.getId(), user.getToken());
    }

    protected void befriend(User a, User b) throws CatchChatException {
        client(a).addFriend(b.getId());
        client(b).addFriend(a.getId());
    }

    /**
     * Signs the user in on this device the way the welcome screen does when sign-up or sign-in
     * hands it the user, and returns the account it added.
     */
    protected Account addAccount(User user) {
        final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.sign_up).performClick();
        shadowOf(welcome).receiveResult(shadowOf(welcome).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("user", new ParcelableUser(user)));
        shadowOf(mApp).clearNextStartedActivities();
        for (Account account : AccountManager.get(mApp).getAccountsByType(ACCOUNT_TYPE)) {
            if (account.name.equals(user.getUsername())) return account;
        }
        throw new AssertionError("no account for " + user.getUsername());
    }
}
