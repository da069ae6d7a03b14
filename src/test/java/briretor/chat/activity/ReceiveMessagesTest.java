package briretor.chat.activity;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;

import briretor.chat.R;
import briretor.chat.api.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 7: messages a friend sent are fetched when the main screen starts and shown one after
 * another with the sender, caption, distance, map and photo; next marks the shown one read on the
 * service, close leaves the rest unread.
 */
public class ReceiveMessagesTest extends MessagingTestCase {

    @Test
    public void viewNextAndClose() throws Exception {
        final User alice = createUser("alice", "secret"), bob = createUser("bob", "secret");
        befriend(alice, bob);
        final Location there = new Location(LocationManager.GPS_PROVIDER);
        there.setLatitude(39.90);
        there.setLongitude(116.40);
        sendPhoto(bob, "first", there, alice);
        sendPhoto(bob, "second", null, alice);
        // The device knows where it is, about 5.5 km (shown in miles, the US locale's unit) north of the first photo.
        final Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.95);
        here.setLongitude(116.40);
        here.setTime(System.currentTimeMillis());
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        final MainActivity main = signInToMain(alice);
        openInbox(main, 2).getChildAt(0).findViewById(R.id.item_content).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isMessageVisible());
        final View viewer = main.getMessagesViewerFragment().getView();
        final TextView text = (TextView) viewer.findViewById(R.id.message_text);
        waitFor(() -> "first".contentEquals(text.getText()));
        assertEquals("bob", ((TextView) viewer.findViewById(R.id.message_name)).getText().toString());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.message_map).getVisibility());
        assertEquals("3.4 mi away", ((TextView) viewer.findViewById(R.id.message_distance)).getText().toString());
        final ImageView image = (ImageView) viewer.findViewById(R.id.message_image);
        waitFor(() -> image.getDrawable() != null);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        viewer.findViewById(R.id.next_message_container).performClick();
        waitFor(() -> "second".contentEquals(text.getText()));
        assertEquals(View.GONE, viewer.findViewById(R.id.message_map).getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.unknown_place_indicator).getVisibility());
        viewer.findViewById(R.id.close_message).performClick();
        assertFalse(main.isMessageVisible());

        waitFor(() -> {
            runStartedServices();
            return received(alice) == 1;
        });
        assertEquals("second", messagesOf(alice).get(0).getMessage());
    }
}
