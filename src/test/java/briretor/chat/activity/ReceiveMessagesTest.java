package briretor.chat.activity;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;

import briretor.chat.R;
import briretor.chat.api.User;
import briretor.chat.view.MessageDraggableContainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Messages a friend sent are fetched when the main screen starts and shown one after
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

    /**
     * A pull on the friends grid past its threshold fetches again on release; one dragged back
     * before release fetches nothing.
     */
    @Test
    public void pullDraggedBackFetchesNothing() throws Exception {
        final MainActivity main = signInToMain(createUser("alice", "secret"));
        final GridView grid = main.getFriendsGridFragment().getGridView();
        final int reach = 3 * main.getResources().getDimensionPixelSize(R.dimen.element_size_default);
        shadowOf(mApp).clearStartedServices();
        drag(grid, reach, 0);
        assertNotNull(shadowOf(mApp).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(mApp).clearStartedServices();
        drag(grid, reach, reach);
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    /**
     * The closed viewer stays off a wider screen, and the media stays at the top of its drag
     * container when the container is laid out away from its parent's corner.
     */
    @Test
    public void viewerKeepsItsPlaceThroughLayouts() throws Exception {
        final MainActivity main = signInToMain(createUser("alice", "secret"));
        final ViewGroup pane = (ViewGroup) main.findViewById(R.id.message_pane);
        final int width = pane.getWidth() + 100, height = pane.getHeight();
        layout(pane, 0, 0, width, height);
        assertEquals(width, pane.getChildAt(0).getLeft());
        assertEquals(0, main.getMessageOpenOffset(), 0);

        final MessageDraggableContainer container = (MessageDraggableContainer) main.getMessagesViewerFragment()
                .getView().findViewById(R.id.message_drag_container);
        layout(container, 20, 40, width, height);
        assertEquals(0, container.getContent().getLeft());
        assertEquals(0, container.getContent().getTop());
        assertEquals(0, container.getDragOffset(), 0);
    }

    /**
     * A finger's drag from the bottom of the view down by the given pixels in 10 px steps, then
     * back up by the given pixels before it lifts.
     */
    private static void drag(View view, int down, int back) {
        final long time = SystemClock.uptimeMillis();
        final float x = view.getWidth() / 2f, y = view.getHeight() - 1;
        int t = 0, dy = 0;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (; dy < down; dy += 10) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + (t += 20), MotionEvent.ACTION_MOVE, x, y + dy + 10, 0));
        }
        for (; dy > down - back; dy -= 10) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + (t += 20), MotionEvent.ACTION_MOVE, x, y + dy - 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + t + 20, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    private static void layout(View view, int left, int top, int right, int bottom) {
        view.measure(View.MeasureSpec.makeMeasureSpec(right - left, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(bottom - top, View.MeasureSpec.EXACTLY));
        view.layout(left, top, right, bottom);
    }
}
