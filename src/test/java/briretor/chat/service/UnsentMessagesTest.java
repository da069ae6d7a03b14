package briretor.chat.service;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.IBinder;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;

import briretor.chat.activity.MainActivity;
import briretor.chat.activity.MessagingTestCase;
import briretor.chat.api.User;
import briretor.chat.model.ParcelableAccount;
import briretor.chat.provider.CatchChatDataStore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A photo that could not be sent (no network) is kept as unsent and notified; the main
 * screen's next connection to the service sends it, and the service's binder can also drop it.
 */
public class UnsentMessagesTest extends MessagingTestCase {

    // The system keeps a bound service alive; its binder only holds it weakly.
    private BackgroundOperationService mService;

    @Test
    public void unsentIsKeptThenSentOrCleared() throws Exception {
        final User alice = createUser("alice", "secret"), bob = createUser("bob", "secret");
        befriend(alice, bob);
        final MainActivity main = signInToMain(alice);
        final int position = waitForFriendCell(main, bob.getId());
        final NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's binder, as the system hands it to whoever binds.
        mService = Robolectric.buildService(BackgroundOperationService.class).create().get();
        final IBinder binder = mService.onBind(new Intent(mApp, BackgroundOperationService.class));
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, BackgroundOperationService.class), binder);

        sendWhileOffline(main, position);
        waitFor(() -> shadowOf(nm).getNotification(20) != null);

        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> unsentCount() == 0 && received(bob) == 1);

        sendWhileOffline(main, position);
        new BackgroundOperationService.BackgroundOperationServiceWrapper(binder)
                .clearUnsentMessages(new ParcelableAccount(main.getCurrentAccount()));
        waitFor(() -> unsentCount() == 0);
        assertEquals(1, received(bob));
    }

    /**
     * A tap on the friend while the proxy the app goes through is unreachable.
     */
    private void sendWhileOffline(MainActivity main, int position) throws InterruptedException {
        final SharedPreferences prefs = mApp.getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_PROXY_PORT, "1").commit();
        final GridView grid = main.getFriendsGridFragment().getGridView();
        grid.performItemClick(cell(grid, position), position, grid.getItemIdAtPosition(position));
        waitFor(() -> {
            runStartedServices();
            return unsentCount() == 1;
        });
        prefs.edit().putString(KEY_PROXY_PORT, String.valueOf(mServer.getPort())).commit();
    }

    private int unsentCount() {
        try (Cursor c = mApp.getContentResolver().query(CatchChatDataStore.Messages.Unsent.CONTENT_URI, null,
                null, null, null)) {
            return c.getCount();
        }
    }
}
