/*
 * Sends pushes to the app's receiver as broadcasts through push(), then reads notification 1 from
 * the shadow NotificationManager. A message push is notified with the sender's name and triggers a
 * fetch that stores the message. Contact-joined and friend-request pushes show the pushed text and
 * open their screens. Every kind uses id 1, so each replaces the one before. The message push's
 * to_id picks the account in the notification's intent, and an empty push leaves the shown
 * notification in place.
 */
package briretor.chat.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.tencent.android.tpush.XGPushBaseReceiver;

import org.json.JSONObject;
import org.junit.Test;

import briretor.chat.R;
import briretor.chat.activity.ContactFriendsActivity;
import briretor.chat.activity.FriendsRequestActivity;
import briretor.chat.activity.MessagingTestCase;
import briretor.chat.api.User;
import briretor.chat.provider.CatchChatDataStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pushes the push service delivers to the app's receiver: a new message is notified with
 * its sender and fetched; a contact who joined and a friend request are notified with the pushed
 * text and open their screens.
 */
public class PushTest extends MessagingTestCase {

    @Test
    public void newMessageContactJoinedAndFriendRequest() throws Exception {
        // alice and bob are made friends and alice is signed in, so a push addressed to her id
        // matches a signed-in account.
        final User alice = createUser("alice", "secret"), bob = createUser("bob", "secret");
        befriend(alice, bob);
        signInToMain(alice);
        final NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);

        // bob really sends a photo to the server, so the fetch started by the push has a message
        // to store.
        sendPhoto(bob, "pushed", null, alice);
        // The notification text uses only from_username; avatar and nickname are empty.
        push(null, new JSONObject().put("type", "image").put("to_id", alice.getId()).put("from_id", bob.getId())
                .put("from_avatar", "").put("from_username", "bob").put("from_nickname", ""));
        Notification notification = shadowOf(nm).getNotification(1);
        assertEquals(mApp.getString(R.string.notification_message_image, "bob"),
                shadowOf(notification).getContentText().toString());
        // The fetch runs in a started service, so each poll runs the started services before
        // counting bob's stored messages.
        waitFor(() -> {
            runStartedServices();
            try (Cursor c = mApp.getContentResolver().query(CatchChatDataStore.Messages.CONTENT_URI, null,
                    "from_id = ?", new String[]{bob.getId()}, null)) {
                return c.getCount() == 1;
            }
        });

        // Contact and friend-request pushes name their account in receiver_id, not to_id.
        push("carol joined", new JSONObject().put("type", "contact_join").put("receiver_id", alice.getId()));
        notification = shadowOf(nm).getNotification(1);
        assertEquals("carol joined", shadowOf(notification).getContentText().toString());
        // The notification's content intent opens ContactFriendsActivity.
        assertEquals(ContactFriendsActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        push("dave wants to be friends", new JSONObject().put("type", "friend_request")
                .put("receiver_id", alice.getId()));
        notification = shadowOf(nm).getNotification(1);
        assertEquals("dave wants to be friends", shadowOf(notification).getContentText().toString());
        assertEquals(FriendsRequestActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void messagePushOpensItsOwnAccountAndAnEmptyPushShowsNothing() throws Exception {
        final User bob = createUser("bob", "secret");
        final NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two accounts are added, and each push targets one of them through the id stored in that
        // account's user data. The notification's intent must carry that same Account as its
        // "account" extra.
        for (String name : new String[]{"alice", "carol"}) {
            final Account account = addAccount(createUser(name, "secret"));
            push(null, new JSONObject().put("type", "image").put("to_id", AccountManager.get(mApp)
                    .getUserData(account, USER_DATA_ID)).put("from_id", bob.getId()).put("from_avatar", "")
                    .put("from_username", "bob").put("from_nickname", ""));
            assertEquals(account, shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent()
                    .getParcelableExtra("account"));
        }
        final Notification shown = shadowOf(nm).getNotification(1);
        // Empty content text and no custom content.
        push("", null);
        // The same object is still at id 1, so the empty push posted nothing in its place.
        assertSame(shown, shadowOf(nm).getNotification(1));
    }

    /**
     * A text message as the push service broadcasts it to the app.
     */
    private void push(String content, JSONObject customContent) {
        // The custom content is sent as a JSON string, or as a null extra when there is none.
        mApp.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).setPackage(mApp.getPackageName())
                .putExtra(XGPushBaseReceiver.EXTRA_CONTENT, content)
                .putExtra(XGPushBaseReceiver.EXTRA_CUSTOM_CONTENT, customContent != null ? customContent.toString() : null));
        // Idles the main looper so the receiver has run and posted before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
