/*
 * Robolectric tests of the friends list editor built on FriendsTestCase: each test signs in with
 * two friends, opens the editor from the drawer, acts on its RecyclerView and then checks the
 * friends rows through the content provider. The tests wait for three children in the list, which
 * is one leading child plus one row per friend, and the row helper skips index 0 for that reason.
 * Order is checked by comparing friendIds before and after. The editor is left by pausing,
 * stopping and destroying its controller, and the stored values are read back only after that.
 */
package briretor.chat.activity;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import briretor.chat.R;
import briretor.chat.api.User;
import briretor.chat.fragment.FriendsListEditorFragment;
import briretor.chat.util.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/**
 * The friends list editor opened from the drawer: manual order with a drag kept when the
 * screen is left; the row actions pin on top, block, unblock and delete.
 */
public class FriendsEditorTest extends FriendsTestCase {

    @Test
    public void manualOrderIsKeptAfterADrag() throws Exception {
        signInWithFriends();
        final List<String> before = friendIds("sort_order");
        final ActivityController<FriendsEditorActivity> editor = openFriendsEditor();
        final RecyclerView list = (RecyclerView) editor.get().findViewById(R.id.reorder_recycler_view);
        // Three children are the two friend rows plus the leading child.
        waitFor(() -> list.getChildCount() == 3);

        ((Switch) list.findViewById(R.id.sort_switch)).performClick();
        // Turning automatic sorting off shows a drag handle on the second child and also writes
        // false under sort_automatically in the preferences file, which is checked next.
        waitFor(() -> list.getChildCount() == 3 && list.getChildAt(1).findViewById(R.id.drag_handle).isShown());
        assertEquals(false, mApp.getSharedPreferences("preferences", 0).getBoolean("sort_automatically", true));
        // What ReorderRecyclerView's drag does when the second friend passes the first.
        ((FriendsListEditorFragment.CursorFriendsListAdapter) list.getAdapter()).swapElements(2, 1);
        // Leaving the editor is where the new order is expected to be written, so the provider is
        // read only after destroy.
        editor.pause().stop().destroy();

        // With two friends, swapping adapter positions 2 and 1 (both friend rows, after the
        // leading child) reverses the list: [b, c] becomes [c, b].
        assertEquals(Arrays.asList(before.get(1), before.get(0)), friendIds("sort_order"));
    }

    @Test
    public void searchAfterADragListsTheFoundFriendAndKeepsTheOthersOrder() throws Exception {
        signInWithFriends();
        final List<String> before = friendIds("sort_order");
        // The raw sort_order values are kept as well, so the check at the end also catches a
        // rewrite that keeps the order but changes the numbers.
        final List<String> orders = column("sort_order", "account_id = ?", "sort_order", mAccountId);
        // first is whichever of bob and carol led the stored order before the drag.
        final User first = before.get(0).equals(mBob.getId()) ? mBob : mCarol;
        final ActivityController<FriendsEditorActivity> editor = openFriendsEditor();
        final RecyclerView list = (RecyclerView) editor.get().findViewById(R.id.reorder_recycler_view);
        waitFor(() -> list.getChildCount() == 3);
        ((Switch) list.findViewById(R.id.sort_switch)).performClick();
        waitFor(() -> list.getChildCount() == 3 && list.getChildAt(1).findViewById(R.id.drag_handle).isShown());
        ((FriendsListEditorFragment.CursorFriendsListAdapter) list.getAdapter()).swapElements(2, 1);

        // What the search view does as the first friend's name is typed.
        for (Fragment f : editor.get().getSupportFragmentManager().getFragments()) {
            // Only the editor fragment receives the query; the search view itself is not touched.
            if (f instanceof FriendsListEditorFragment) {
                ((FriendsListEditorFragment) f).onQueryTextChange(first.getUsername());
            }
        }
        // Two children: the leading child and the single matching row.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals(first.getUsername(),
                ((TextView) list.getChildAt(1).findViewById(R.id.user_screen_name)).getText().toString());
        editor.pause().stop().destroy();

        // Despite the drag, searching before leaving must change neither the order nor the stored
        // sort_order values.
        assertEquals(before, friendIds("sort_order"));
        assertEquals(orders, column("sort_order", "account_id = ?", "sort_order", mAccountId));
    }

    @Test
    public void rowActionsPinBlockUnblockAndDelete() throws Exception {
        signInWithFriends();
        final RecyclerView list = (RecyclerView) openFriendsEditor().get().findViewById(R.id.reorder_recycler_view);
        waitFor(() -> list.getChildCount() == 3);

        // Pinning is seen as bob's latest_message_timestamp turning positive, which is read back
        // as text and parsed.
        row(list, mBob).findViewById(R.id.top).performClick();
        waitFor(() -> Long.parseLong(friendValue(mBob, "latest_message_timestamp")) > 0);

        row(list, mCarol).findViewById(R.id.block).performClick();
        // blocked is read as a string column: 1 after blocking, 0 after unblocking.
        waitFor(() -> "1".equals(friendValue(mCarol, "blocked")));
        waitFor(() -> row(list, mCarol).findViewById(R.id.block_indicator).isShown());
        // The same block view toggles and reads unblock once the friend is blocked; the row is
        // looked up again rather than reused from above.
        final TextView block = (TextView) row(list, mCarol).findViewById(R.id.block);
        assertEquals(mApp.getString(R.string.unblock), block.getText().toString());
        block.performClick();
        waitFor(() -> "0".equals(friendValue(mCarol, "blocked")));

        row(list, mBob).findViewById(R.id.delete).performClick();
        // After the delete only carol's row remains locally, and alice's friends on the server are
        // checked as well so bob is gone from both.
        waitFor(() -> friendIds(null).equals(Arrays.asList(mCarol.getId())));
        for (User friend : Utils.getCatchChatInstance(mApp, mAlice.getId(), mAlice.getToken()).getUsersFriends()) {
            assertNotEquals(mBob.getId(), friend.getId());
        }
    }

    private static View row(RecyclerView list, User friend) {
        // Index 0 is skipped because the leading child is not a friend row.
        for (int i = 1; i < list.getChildCount(); i++) {
            final View row = list.getChildAt(i);
            if (friend.getUsername().equals(((TextView) row.findViewById(R.id.user_screen_name)).getText().toString())) {
                return row;
            }
        }
        // Fails the test instead of returning null when no row shows the friend's username.
        throw new AssertionError("no row for " + friend.getUsername());
    }
}
