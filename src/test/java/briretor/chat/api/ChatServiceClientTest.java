package briretor.chat.api;

import org.junit.Test;

import briretor.chat.AppTestCase;
import briretor.chat.util.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The app's own client (Utils.getCatchChatInstance and CatchChatImpl) against the stand-in chat
 * service, which the app's settings point at.
 */
public class ChatServiceClientTest extends AppTestCase {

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
}
