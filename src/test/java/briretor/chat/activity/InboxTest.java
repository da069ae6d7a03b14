/*
 * Drives the inbox end to end. Bob sends alice two photos and carol sends one, so the badge opens
 * a list of two sender rows that differ by count. Dismissing carol's row is checked in two places:
 * the local message table and alice's message list on the service. Tapping bob's row then opens
 * the viewer on his first photo.
 */
package briretor.chat.activity;

import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import briretor.chat.R;
import briretor.chat.api.User;
import briretor.chat.provider.CatchChatDataStore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The unread badge opens the inbox, one row per sender with their count; dismissing a
 * sender clears their messages here and marks them read on the service, and picking the other
 * sender shows only theirs.
 */
public class InboxTest extends MessagingTestCase {

    @Test
    public void inboxBySenderAndClear() throws Exception {
        final User alice = createUser("alice", "secret"), bob = createUser("bob", "secret"),
                carol = createUser("carol", "secret");
        befriend(alice, bob);
        befriend(alice, carol);
        sendPhoto(bob, "bob 1", null, alice);
        sendPhoto(bob, "bob 2", null, alice);
        sendPhoto(carol, "carol 1", null, alice);
        final MainActivity main = signInToMain(alice);

        final RecyclerView list = openInbox(main, 3);
        assertEquals(2, list.getChildCount());
        // Rows are found by their count text, which only works because bob's 2 and carol's 1
        // differ. bobRow is taken before the dismissal and clicked after it.
        final View carolRow = row(list, "1"), bobRow = row(list, "2");
        carolRow.findViewById(R.id.dismiss).performClick();
        // Each poll runs the services the dismissal started, then requires both effects: no local
        // rows from carol, and alice's list on the service down from 3 to 2.
        waitFor(() -> {
            runStartedServices();
            try (Cursor c = mApp.getContentResolver().query(CatchChatDataStore.Messages.CONTENT_URI, null,
                    "from_id = ?", new String[]{carol.getId()}, null)) {
                return c.getCount() == 0 && messagesOf(alice).size() == 2;
            } catch (Exception e) {
                // A failure of the query or of the service call ends the wait as a test failure
                // instead of a silent retry.
                throw new AssertionError(e);
            }
        });
        // The adapter drops from two sender rows to one once carol's entry is gone.
        waitFor(() -> list.getAdapter().getItemCount() == 1);

        bobRow.findViewById(R.id.item_content).performClick();
        // Runs the work the click posted to the main looper before the viewer is read.
        shadowOf(Looper.getMainLooper()).idle();
        final View viewer = main.getMessagesViewerFragment().getView();
        final TextView text = (TextView) viewer.findViewById(R.id.message_text);
        // Bob's earlier photo, "bob 1", shows first, and the viewer's unread count reads 2 once
        // carol's message is gone.
        waitFor(() -> "bob 1".contentEquals(text.getText()));
        assertEquals("2", ((TextView) viewer.findViewById(R.id.unread_count)).getText().toString());
    }

    /**
     * Scans only attached children, which openInbox waited to equal the adapter's item count.
     * Returns the first row whose count text matches, and fails the test when none does.
     */
    private static View row(RecyclerView list, String count) {
        for (int i = 0; i < list.getChildCount(); i++) {
            final View row = list.getChildAt(i);
            if (count.contentEquals(((TextView) row.findViewById(R.id.count)).getText())) return row;
        }
        throw new AssertionError("no row with " + count);
    }
}
