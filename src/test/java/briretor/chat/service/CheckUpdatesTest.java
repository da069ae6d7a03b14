package briretor.chat.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;

import briretor.chat.R;
import briretor.chat.activity.MessagingTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * When the main screen starts, the service asks the chat service whether this version is
 * still supported and posts an update notice with the service's message when it is not; it asks
 * at most once a day.
 */
public class CheckUpdatesTest extends MessagingTestCase {

    @Test
    public void unsupportedVersionIsNotifiedOncePerDay() throws Exception {
        mServer.setVersionSupported("catchchat-android-1.0", false);
        final NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        signInToMain(createUser("alice", "secret"));
        waitFor(() -> shadowOf(nm).getNotification(10) != null);
        final Notification notification = shadowOf(nm).getNotification(10);
        assertEquals(mApp.getString(R.string.update_catchchat), shadowOf(notification).getContentTitle().toString());
        assertEquals("This version is no longer supported, please update.",
                shadowOf(notification).getContentText().toString());

        // The main screen's next start the same day does not ask again.
        nm.cancel(10);
        BackgroundOperationService.checkUpdates(mApp);
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(10));
    }
}
