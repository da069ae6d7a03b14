package briretor.chat.api;

import android.content.ContentValues;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.qiniu.api.io.IoApi;
import com.qiniu.api.io.PutExtra;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import briretor.chat.AppTestRunner;
import briretor.chat.CatchChatApplication;
import briretor.chat.Constants;
import briretor.chat.model.ParcelableGroup;
import briretor.chat.provider.CatchChatDataStore.Groups;
import briretor.chat.stubserver.ChatServer;
import briretor.chat.util.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The app's own client (Utils.getCatchChatInstance and CatchChatImpl) against the stand-in chat
 * service, which the app's api_url setting points at.
 */
@RunWith(AppTestRunner.class)
public class ChatServiceClientTest implements Constants {

    private ChatServer mServer;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mServer = new ChatServer(0).start();
        mContext = RuntimeEnvironment.getApplication();
        mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_API_URL, mServer.getBaseUrl()).commit();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private User signUp(String username, String password) throws CatchChatException {
        return Utils.getCatchChatInstance(mContext).createUser(new NewUser(username, password));
    }

    private CatchChat client(User user) {
        return Utils.getCatchChatInstance(mContext, user.getId(), user.getToken());
    }

    private static List<String> ids(List<? extends User> users) {
        final List<String> ids = new ArrayList<>();
        for (User user : users) ids.add(user.getId());
        return ids;
    }

    @Test
    public void signUpThenLoginWithPassword() throws Exception {
        final User user = signUp("alice", "secret");
        assertNotNull(user.getToken());
        final User login = Utils.getCatchChatInstance(mContext).loginWithPassword("alice", "secret");
        assertEquals(user.getId(), login.getId());
        assertEquals("alice", client(login).showUser(user.getId()).getUsername());
    }

    @Test
    public void loginWithTheCodeTexted() throws Exception {
        final User user = signUp("alice", "secret");
        final CatchChat anonymous = Utils.getCatchChatInstance(mContext);
        assertTrue(anonymous.resetToken("alice").getStatusBoolean());
        final User login = anonymous.loginBySecurityCode("alice", mServer.getLastSmsCode("alice"));
        assertEquals(user.getId(), login.getId());
    }

    @Test
    public void wrongPasswordFailsWithTheServersMessage() throws Exception {
        signUp("alice", "secret");
        try {
            Utils.getCatchChatInstance(mContext).loginWithPassword("alice", "wrong");
            fail();
        } catch (CatchChatException e) {
            assertEquals(401, e.getErrorCode());
            assertTrue(e.getErrorMessage().length() > 0);
        }
    }

    @Test
    public void friendRequestAcceptedByAddingBack() throws Exception {
        final User alice = signUp("alice", "a"), bob = signUp("bob", "b");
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
        final User alice = signUp("alice", "a"), bob = signUp("bob", "b"), carol = signUp("carol", "c");
        final String[][] rows = {{"Work", "0", bob.getId()}, {"Work", "0", carol.getId()}, {"Home", "1", carol.getId()}};
        for (int i = 0; i < rows.length; i++) {
            final ContentValues values = new ContentValues();
            values.put(Groups.Members.ACCOUNT_ID, alice.getId());
            values.put(Groups.Members.USER_ID, rows[i][2]);
            values.put(Groups.Members.GROUP_NAME, rows[i][0]);
            values.put(Groups.Members.GROUP_ORDER, Integer.parseInt(rows[i][1]));
            values.put(Groups.Members.MEMBER_ORDER, i);
            mContext.getContentResolver().insert(Groups.Members.CONTENT_URI, values);
        }
        assertTrue(client(alice).saveGroups(ParcelableGroup.fromGroupMembers(mContext, alice.getId())).getStatusBoolean());
        final ResponseList<Group> groups = client(alice).getGroups();
        assertEquals(2, groups.size());
        assertEquals("Work", groups.get(0).getName());
        assertEquals(bob.getId() + "," + carol.getId(), String.join(",", groups.get(0).getMemberIDs().getIDs()));
        assertEquals("Home", groups.get(1).getName());
    }

    @Test
    public void resetPasswordThenSignInByToken() throws Exception {
        final User alice = signUp("alice", "old");
        client(alice).sendVerifyCodeBySMS("86", "13800000001");
        client(alice).verifyPhoneNumber(mServer.getLastSmsCode("13800000001"));
        final CatchChat anonymous = Utils.getCatchChatInstance(mContext);
        anonymous.sendResetPasswordToken("13800000001", "86");
        anonymous.resetPassword("86", "13800000001", "new", "new", mServer.getLastSmsCode("13800000001"));
        final String token = anonymous.getTokenByLogin("13800000001", "new", 0L, 2).getAccessToken();
        final briretor.chat.model.User user = Utils.getCatchChatInstanceByToken(mContext, token).getUser();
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
        // The upload host is reached through the app's proxy settings, read when the app starts.
        mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_PROXY_ENABLED, true).putString(KEY_PROXY_HOST, "127.0.0.1")
                .putString(KEY_PROXY_PORT, String.valueOf(mServer.getPort())).commit();
        ((CatchChatApplication) mContext).onCreate();
        final User alice = signUp("alice", "a"), bob = signUp("bob", "b"), carol = signUp("carol", "c");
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
