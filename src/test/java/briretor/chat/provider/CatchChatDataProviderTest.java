/*
 * Drives the provider only through the app's ContentResolver, seeding rows with insertFriend and
 * insertMessage and reading them back with friend(). The tests check how message inserts update
 * friends rows, the per-sender unread view in MessageEntries, and bulk position updates through a
 * dedicated URI. They also check that writes still work after a failed bulk update, that the asset
 * files are served, and how an unknown path is handled.
 */
package briretor.chat.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import briretor.chat.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import briretor.chat.provider.CatchChatDataStore.Friends;
import briretor.chat.provider.CatchChatDataStore.MessageEntries;
import briretor.chat.provider.CatchChatDataStore.Messages;
import briretor.chat.provider.CatchChatDataStore.ReadMessageIds;
import briretor.chat.util.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The provider as the app uses it: through a ContentResolver on content://catchchat/...
 */
@RunWith(AppTestRunner.class)
public class CatchChatDataProviderTest {

    private ContentResolver mResolver;

    @Before
    public void setUp() {
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * A null latest stores NULL for the timestamp. The username gets an "old_" prefix so a profile
     * copied from a message shows up as a change.
     */
    private void insertFriend(String accountId, String userId, boolean blocked, Long latest) {
        final ContentValues values = new ContentValues();
        values.put(Friends.ACCOUNT_ID, accountId);
        values.put(Friends.USER_ID, userId);
        values.put(Friends.USERNAME, "old_" + userId);
        values.put(Friends.BLOCKED, blocked);
        values.put(Friends.LATEST_MESSAGE_TIMESTAMP, latest);
        mResolver.insert(Friends.CONTENT_URI, values);
    }

    /**
     * The sender's profile fields are built from fromId, so a copy in a friends row can be traced
     * to the message that caused it.
     */
    private void insertMessage(String accountId, String messageId, String fromId, long timestamp) {
        final ContentValues values = new ContentValues();
        values.put(Messages.ACCOUNT_ID, accountId);
        values.put(Messages.MESSAGE_ID, messageId);
        values.put(Messages.FROM_ID, fromId);
        values.put(Messages.FROM_USERNAME, "name_" + fromId);
        values.put(Messages.FROM_NICKNAME, "Nick " + fromId);
        values.put(Messages.FROM_AVATAR, "http://avatar/" + fromId);
        values.put(Messages.TIMESTAMP, timestamp);
        mResolver.insert(Messages.CONTENT_URI, values);
    }

    /**
     * Asserts that a matching row exists and returns the cursor on it; the caller must close it.
     */
    private Cursor friend(String accountId, String userId) {
        final Cursor c = mResolver.query(Friends.CONTENT_URI, null, Friends.ACCOUNT_ID + " = ? AND "
                + Friends.USER_ID + " = ?", new String[]{accountId, userId}, null);
        assertTrue(c.moveToFirst());
        return c;
    }

    @Test
    public void insertingMessagesRaisesTimestampAndCopiesProfile() {
        insertFriend("me", "alice", false, 1000L);
        insertFriend("other", "alice", false, null);
        insertMessage("me", "m1", "alice", 900);
        Cursor c = friend("me", "alice");
        // 900 is older than the stored 1000, so the timestamp stays at 1000. Inserting a message
        // only ever raises it.
        assertEquals(1000, c.getLong(c.getColumnIndex(Friends.LATEST_MESSAGE_TIMESTAMP)));
        // the profile is copied to every friends row of that user, under any account
        assertEquals("name_alice", c.getString(c.getColumnIndex(Friends.USERNAME)));
        assertEquals("Nick alice", c.getString(c.getColumnIndex(Friends.NICKNAME)));
        assertEquals("http://avatar/alice", c.getString(c.getColumnIndex(Friends.AVATAR)));
        c.close();
        c = friend("other", "alice");
        assertEquals("name_alice", c.getString(c.getColumnIndex(Friends.USERNAME)));
        // The row under the other account gets the copied profile, but its timestamp stays NULL
        // because the message belongs to "me".
        assertTrue(c.isNull(c.getColumnIndex(Friends.LATEST_MESSAGE_TIMESTAMP)));
        c.close();
        insertMessage("me", "m2", "alice", 1200);
        c = friend("me", "alice");
        // 1200 is newer than 1000, so the timestamp rises to it.
        assertEquals(1200, c.getLong(c.getColumnIndex(Friends.LATEST_MESSAGE_TIMESTAMP)));
        c.close();
    }

    @Test
    public void messageEntriesCountUnreadPerSenderWithoutBlockedOrRead() {
        // bob is blocked, so his b1 is left out of the entries even though its timestamp of 400 is
        // the newest.
        insertFriend("me", "bob", true, null);
        insertMessage("me", "a1", "alice", 100);
        insertMessage("me", "a2", "alice", 300);
        insertMessage("me", "a3", "alice", 200);
        insertMessage("me", "b1", "bob", 400);
        insertMessage("me", "c1", "carol", 50);
        // a3 and c1 are marked read. carol's only message is read, so she drops out. alice keeps
        // a1 and a2 unread, which gives the count of 2 checked below.
        final ContentValues read = new ContentValues();
        read.put(ReadMessageIds.ACCOUNT_ID, "me");
        read.put(ReadMessageIds.MESSAGE_ID, "a3");
        mResolver.insert(ReadMessageIds.CONTENT_URI, read);
        read.put(ReadMessageIds.MESSAGE_ID, "c1");
        mResolver.insert(ReadMessageIds.CONTENT_URI, read);

        final Cursor c = mResolver.query(MessageEntries.CONTENT_URI, null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("alice", c.getString(c.getColumnIndex(MessageEntries.FROM_ID)));
        assertEquals(2, c.getInt(c.getColumnIndex(MessageEntries.MESSAGES_COUNT)));
        // 300 comes from a2, alice's newest message.
        assertEquals(300, c.getLong(c.getColumnIndex(MessageEntries.MESSAGE_TIMESTAMP)));
        c.close();
    }

    @Test
    public void updatePositionsUpdatesEveryFriendInOneGo() {
        insertFriend("me", "alice", false, null);
        insertFriend("me", "bob", false, null);
        // Each value pairs a row's _ID with a new SORT_ORDER: alice gets 5 and bob gets 4.
        final ContentValues[] positions = new ContentValues[2];
        for (int i = 0; i < 2; i++) {
            final Cursor c = friend("me", i == 0 ? "alice" : "bob");
            positions[i] = new ContentValues();
            positions[i].put(Friends._ID, c.getLong(c.getColumnIndex(Friends._ID)));
            positions[i].put(Friends.SORT_ORDER, 5 - i);
            c.close();
        }
        // A bulkInsert on the update-positions URI changes existing rows instead of adding new
        // ones, and it returns the number of values applied, here 2.
        assertEquals(2, mResolver.bulkInsert(Friends.CONTENT_URI_UPDATE_POSITIONS, positions));
        // Sorted ascending by SORT_ORDER, so bob (4) comes before alice (5).
        final Cursor c = mResolver.query(Friends.CONTENT_URI, null, null, null, Friends.SORT_ORDER);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("bob", c.getString(c.getColumnIndex(Friends.USER_ID)));
        assertEquals(4, c.getInt(c.getColumnIndex(Friends.SORT_ORDER)));
        c.moveToNext();
        assertEquals("alice", c.getString(c.getColumnIndex(Friends.USER_ID)));
        assertEquals(5, c.getInt(c.getColumnIndex(Friends.SORT_ORDER)));
        c.close();
    }

    @Test
    public void failedPositionUpdateLetsOtherThreadsWrite() throws Exception {
        // Carries no _ID, so the position update cannot find a row and throws.
        final ContentValues noId = new ContentValues();
        noId.put(Friends.SORT_ORDER, 1);
        try {
            mResolver.bulkInsert(Friends.CONTENT_URI_UPDATE_POSITIONS, new ContentValues[]{noId});
            fail();
        } catch (RuntimeException expected) {
        }
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        // If the failed update had left its transaction open, this write from another thread could
        // not finish, and get() would throw a TimeoutException after ten seconds.
        executor.submit(() -> insertFriend("me", "alice", false, null)).get(10, TimeUnit.SECONDS);
        executor.shutdown();
        friend("me", "alice").close();
    }

    @Test
    public void servesRingtoneAndLogo() throws Exception {
        for (String name : new String[]{CatchChatDataStore.Files.CONTENT_PATH_RINGTONE,
                CatchChatDataStore.Files.CONTENT_PATH_LOGO}) {
            // Each file is opened read-only. read() returns -1 on an empty stream, so the check
            // requires at least one byte.
            try (AssetFileDescriptor fd = mResolver.openAssetFileDescriptor(Utils.getFileUri(name), "r");
                 InputStream in = fd.createInputStream()) {
                assertTrue(name, in.read() >= 0);
            }
        }
    }

    @Test
    public void unknownUriHasNoTable() {
        // A path the provider does not match gives null from query and insert and 0 from delete,
        // not an exception.
        final Uri uri = Uri.withAppendedPath(CatchChatDataStore.BASE_CONTENT_URI, "nothing_here");
        assertNull(mResolver.query(uri, null, null, null, null));
        assertNull(mResolver.insert(uri, new ContentValues()));
        assertEquals(0, mResolver.delete(uri, null, null));
    }
}
