/*
 * Bob's one photo is opened from alice's inbox, where the edit toggle lets her type a reply. The
 * test then polls the service until bob holds exactly one message and checks its text, type and
 * sender.
 */
package briretor.chat.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;

import briretor.chat.R;
import briretor.chat.api.Message;
import briretor.chat.api.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * From the viewer, a text reply, sent on the blurred photo it answers, reaches the sender.
 */
public class ReplyMessageTest extends MessagingTestCase {

    @Test
    public void replyWithText() throws Exception {
        final User alice = createUser("alice", "secret"), bob = createUser("bob", "secret");
        befriend(alice, bob);
        sendPhoto(bob, "hi alice", null, alice);
        final MainActivity main = signInToMain(alice);
        openInbox(main, 1).getChildAt(0).findViewById(R.id.item_content).performClick();
        final View viewer = main.getMessagesViewerFragment().getView();
        final ImageView image = (ImageView) viewer.findViewById(R.id.message_image);
        // The reply is only attempted once the photo has loaded in the viewer.
        waitFor(() -> image.getDrawable() != null);

        final View toggle = viewer.findViewById(R.id.toggle_edit_message);
        toggle.performClick();
        // The toggle must be activated before the reply text is typed.
        assertTrue(toggle.isActivated());
        ((EditText) viewer.findViewById(R.id.edit_media_message)).setText("hi bob");
        viewer.findViewById(R.id.send_message_reply).performClick();
        // Running the started services on each poll lets the queued send reach the service. Bob
        // had no messages before, so a count of 1 can only be the reply.
        waitFor(() -> {
            runStartedServices();
            return received(bob) == 1;
        });
        final Message reply = messagesOf(bob).get(0);
        assertEquals("hi bob", reply.getMessage());
        // The reply keeps the image type of the photo it answers.
        assertEquals(Message.Type.IMAGE, reply.getType());
        assertEquals(alice.getId(), reply.getFrom().getId());
    }
}
