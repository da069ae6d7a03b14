/*
 * Alice's grid is watched until bob's cell appears, a caption is typed, and that cell is clicked.
 * The click is checked by polling the service for bob's single message, its fields, and the upload
 * stored under its attachment key.
 */
package briretor.chat.activity;

import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;

import briretor.chat.R;
import briretor.chat.api.Message;
import briretor.chat.api.ResponseList;
import briretor.chat.api.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * A tap on a friend in the main screen's grid takes a photo with the typed caption, and
 * the service uploads it to the friend.
 */
public class SendMessageTest extends MessagingTestCase {

    @Test
    public void tapFriendSendsPhotoWithCaption() throws Exception {
        final User alice = createUser("alice", "secret"), bob = createUser("bob", "secret");
        befriend(alice, bob);
        final MainActivity main = signInToMain(alice);
        // This is the adapter position; cell() subtracts the first visible position to reach the
        // child view to click.
        final int position = waitForFriendCell(main, bob.getId());

        ((EditText) main.findViewById(R.id.edit_media_message)).setText("hello bob");
        final GridView grid = main.getFriendsGridFragment().getGridView();
        grid.performItemClick(cell(grid, position), position, grid.getItemIdAtPosition(position));
        // Services are run on every poll so the started photo upload and send can finish.
        waitFor(() -> {
            runStartedServices();
            return received(bob) == 1;
        });
        final ResponseList<Message> messages = messagesOf(bob);
        final Message message = messages.get(0);
        assertEquals(Message.Type.IMAGE, message.getType());
        assertEquals("hello bob", message.getMessage());
        assertEquals(alice.getId(), message.getFrom().getId());
        final String url = message.getAttachment();
        // The text after the last slash of the attachment URL is the key mServer holds the
        // uploaded photo under.
        assertNotNull(mServer.getUpload(url.substring(url.lastIndexOf('/') + 1)));
    }
}
