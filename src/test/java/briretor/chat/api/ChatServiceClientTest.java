package briretor.chat.api;

import android.content.ContentValues;

import org.junit.Test;

import com.qiniu.api.io.IoApi;
import com.qiniu.api.io.PutExtra;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import briretor.chat.AppTestCase;
import briretor.chat.model.ParcelableGroup;
import briretor.chat.provider.CatchChatDataStore.Groups;
import briretor.chat.util.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The app's own client (Utils.getCatchChatInstance and CatchChatImpl) against the stand-in chat
 * service, which the app's settings point at.
 */
public class ChatServiceClientTest extends AppTestCase {

    private static List<String> ids(List<? extends User> users) {
        final List<String> ids = new ArrayList<>();
        for (User user : users) ids.add(user.getId());
        return ids;
    }

    @Test
    public void signUpThenLoginWithPassword() throws Exception {
        final User user = createUser("alice", "secret");
        assertNotNull(user.getToken());
        final User login = Utils.getCatchChatInstance(mApp).loginWithPassword("alice", "secret");
        assertEquals(user.getId(), login.getId());
        assertEquals("alice", client(login).showUser(user.getId()).getUsername());
    }

    @Test
    public void loginWithTheCodeTexted() throws Exception {
        final User user = createUser("alice", "secret");
        final CatchChat anonymous = Utils.getCatchChatInstance(mApp);
        assertTrue(anonymous.resetToken("alice").getStatusBoolean());
        final User login = anonymous.loginBySecurityCode("alice", mServer.getLastSmsCode("alice"));
        assertEquals(user.getId(), login.getId());
    }

    @Test
    public void wrongPasswordFailsWithTheServersMessage() throws Exception {
        createUser("alice", "secret");
        try {
            Utils.getCatchChatInstance(mApp).loginWithPassword("alice", "wrong");
            fail();
        } catch (CatchChatException e) {
            assertEquals(401, e.getErrorCode());
            assertTrue(e.getErrorMessage().length() > 0);
        }
    }

    @Test
    public void friendRequestAcceptedByAddingBack() throws Exception {
        final User alice = createUser("alice", "a"), bob = createUser("bob", "b");
        client(alice).addFriend(bob.getId());
        assertEquals(ids(client(bob).getFriendRequests()).toString(), "[" + alice.getId() + "]");
        assertTrue(ids(client(alice).getUsersFriends()).isEmpty());
        client(bob).addFriend(alice.getId());
        assertTrue(client(bob).getFriendRequests().isEmpty());
        assertTrue(ids(client(alice).getUsersFriends()).contains(bob.getId()));
        assertTrue(ids(client(bob).getUsersFriends()).contains(alice.getId()));
    }

    @Test
    public void savedGroupsReadBack() throws Exception {
        final User alice = createUser("alice", "a"), bob = createUser("bob", "b"), carol = createUser("carol", "c");
        final String[][] rows = {{"Work", "0", bob.getId()}, {"Work", "0", carol.getId()}, {"Home", "1", carol.getId()}};
        for (int i = 0; i < rows.length; i++) {
            final ContentValues values = new ContentValues();
            values.put(Groups.Members.ACCOUNT_ID, alice.getId());
            values.put(Groups.Members.USER_ID, rows[i][2]);
            values.put(Groups.Members.GROUP_NAME, rows[i][0]);
            values.put(Groups.Members.GROUP_ORDER, Integer.parseInt(rows[i][1]));
            values.put(Groups.Members.MEMBER_ORDER, i);
            mApp.getContentResolver().insert(Groups.Members.CONTENT_URI, values);
        }
        assertTrue(client(alice).saveGroups(ParcelableGroup.fromGroupMembers(mApp, alice.getId())).getStatusBoolean());
        final ResponseList<Group> groups = client(alice).getGroups();
        assertEquals(2, groups.size());
        assertEquals("Work", groups.get(0).getName());
        assertEquals(bob.getId() + "," + carol.getId(), String.join(",", groups.get(0).getMemberIDs().getIDs()));
        assertEquals("Home", groups.get(1).getName());
    }

    @Test
    public void resetPasswordThenSignInByToken() throws Exception {
        final User alice = createUser("alice", "old");
        client(alice).sendVerifyCodeBySMS("86", "13800000001");
        client(alice).verifyPhoneNumber(mServer.getLastSmsCode("13800000001"));
        final CatchChat anonymous = Utils.getCatchChatInstance(mApp);
        anonymous.sendResetPasswordToken("13800000001", "86");
        anonymous.resetPassword("86", "13800000001", "new", "new", mServer.getLastSmsCode("13800000001"));
        final String token = anonymous.getTokenByLogin("13800000001", "new", 0L, 2).getAccessToken();
        final briretor.chat.model.User user = Utils.getCatchChatInstanceByToken(mApp, token).getUser();
        assertEquals(alice.getId(), user.getId());
        assertEquals("alice", user.getUsername());
        try {
            anonymous.loginWithPassword("alice", "old");
            fail();
        } catch (CatchChatException expected) {
        }
    }

    @Test
    public void uploadedImageArrivesForEachRecipient() throws Exception {
        // The upload host is reached through the app's proxy settings.
        final User alice = createUser("alice", "a"), bob = createUser("bob", "b"), carol = createUser("carol", "c");
        final byte[] image = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
        final NewMessage message = new NewMessage(Message.Type.IMAGE).to(bob, carol).message("look")
                .attachmentName("photo.jpg");
        final UploadToken token = client(alice).getUploadToken(message);
        IoApi.Put(token.getToken(), token.getAttachment(), new ByteArrayInputStream(image), new PutExtra());
        for (User recipient : new User[]{bob, carol}) {
            final ResponseList<Message> messages = client(recipient).getMessages();
            assertEquals(1, messages.size());
            assertEquals(alice.getId(), messages.get(0).getFrom().getId());
            assertEquals("look", messages.get(0).getMessage());
            try (InputStream in = new URL(messages.get(0).getAttachment()).openStream()) {
                assertArrayEquals(image, in.readAllBytes());
            }
        }
    }
}
