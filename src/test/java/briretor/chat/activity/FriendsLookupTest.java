package briretor.chat.activity;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import briretor.chat.R;
import briretor.chat.api.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A friend put on top by a finger's tap on its row in the friends lookup.
 */
public class FriendsLookupTest extends FriendsTestCase {

    @Test
    public void tapOnARowPutsTheFriendOnTop() throws Exception {
        signInWithFriends();
        final FriendsLookupActivity lookup = Robolectric.buildActivity(FriendsLookupActivity.class,
                new Intent(mApp, FriendsLookupActivity.class).putExtra("account", mAccount)).setup().get();
        final ListView list = (ListView) lookup.findViewById(android.R.id.list);
        waitFor(() -> list.getChildCount() == 2);
        final View row = list.getChildAt(1);
        final String tapped = ((TextView) row.findViewById(R.id.user_screen_name)).getText().toString();

        final float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        final long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        waitFor(lookup::isFinishing);

        final User friend = tapped.equals("bob") ? mBob : mCarol;
        assertTrue(Long.parseLong(friendValue(friend, "latest_message_timestamp")) > 0);
        assertEquals(friend.getId(), friendIds("latest_message_timestamp DESC").get(0));

        // The friend stays on top through a friends refresh (seen done by a nickname it brings).
        client(friend).updateProfile("renamed", null);
        mMain.onPullTriggered();
        runStartedServices();
        // The refresh replaces the rows, so the friend's row may be missing for a moment.
        waitFor(() -> column("nickname", "account_id = ? AND user_id = ?", null, mAccountId, friend.getId())
                .contains("renamed"));
        assertEquals(friend.getId(), friendIds("latest_message_timestamp DESC").get(0));
    }
}
