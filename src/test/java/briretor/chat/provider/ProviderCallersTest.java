/*
 * A push broadcast makes the app post notification 1, whose sound is the provider's ringtone URI.
 * ShadowBinder then switches the calling uid between a system uid and another package's uid. Both
 * callers can read the files. Only the system caller may query a table; the other package gets a
 * SecurityException on query and on delete.
 */
package briretor.chat.provider;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.tencent.android.tpush.XGPushBaseReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowBinder;

import java.io.IOException;
import java.io.InputStream;

import briretor.chat.AppTestCase;
import briretor.chat.R;
import briretor.chat.provider.CatchChatDataStore.Friends;
import briretor.chat.util.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The provider as callers outside the app reach it: the system playing the ringtone of the app's
 * notification and other apps opening the shared logo, while the tables stay the app's own.
 */
public class ProviderCallersTest extends AppTestCase {

    /**
     * Each uid gets a package name through setNameForUid below, so the provider can resolve the
     * caller's name from its calling uid.
     */
    private static final int OTHER_UID = 10123, SYSTEM_UID = 1000;

    /**
     * Reads the whole stream and closes it, even on failure.
     */
    private static byte[] read(InputStream in) throws IOException {
        try (InputStream is = in) {
            return is.readAllBytes();
        }
    }

    @Test
    public void filesServeEveryoneTablesOnlyTheAppAndSystem() throws Exception {
        mApp.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).setPackage(mApp.getPackageName())
                .putExtra(XGPushBaseReceiver.EXTRA_CONTENT, "hello"));
        shadowOf(Looper.getMainLooper()).idle();
        final Notification notification = shadowOf((NotificationManager) mApp.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(1);
        // The notification's sound points at the provider's ringtone file, which the system would
        // open from outside the app.
        assertEquals(Utils.getFileUri("ringtone"), notification.sound);

        shadowOf(mApp.getPackageManager()).setNameForUid(OTHER_UID, "com.example.other");
        shadowOf(mApp.getPackageManager()).setNameForUid(SYSTEM_UID, "android.uid.system:1000");
        final ContentResolver cr = mApp.getContentResolver();
        try {
            ShadowBinder.setCallingUid(SYSTEM_UID);
            // The bytes served for the sound URI must match the raw blub resource exactly.
            assertArrayEquals(read(mApp.getResources().openRawResource(R.raw.blub)),
                    read(cr.openInputStream(notification.sound)));
            assertNotNull(cr.query(Friends.CONTENT_URI, null, null, null, null));

            ShadowBinder.setCallingUid(OTHER_UID);
            // A caller from another package can still read the logo file.
            assertArrayEquals(read(mApp.getResources().openRawResource(R.raw.catchchat_logo)),
                    read(cr.openInputStream(Utils.getFileUri("logo"))));
            try {
                cr.query(Friends.CONTENT_URI, null, null, null, null);
                fail("another package read the friends table");
            } catch (SecurityException expected) {
                // the caller check names the package it refused
                assertEquals("com.example.other is not allowed to call this provider", expected.getMessage());
            }
            try {
                cr.delete(CatchChatDataStore.Messages.CONTENT_URI, null, null);
                fail("another package deleted messages");
            } catch (SecurityException expected) {
                // refused before any table is touched
            }
        } finally {
            // Clears the simulated calling uid so later tests run with the default calling
            // identity.
            ShadowBinder.reset();
        }
    }
}
