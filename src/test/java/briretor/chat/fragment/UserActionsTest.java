/*
 * Signs in with friends, opens the friends editor and shows each user-action dialog on its
 * fragment manager, pressing OK through ok(). The dialogs' work finishes in the background, so
 * after each one waitFor polls the local friends store or the server's report list until the
 * effect appears.
 */
package briretor.chat.fragment;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import briretor.chat.activity.FriendsEditorActivity;
import briretor.chat.activity.FriendsTestCase;
import briretor.chat.dialog.CatchChatAlertDialog;
import briretor.chat.model.ParcelableUser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The remove, block, unblock, report-user and report-messages dialogs, each confirmed
 * with OK on a screen of the app, and what their tasks leave in the store and on the server.
 */
public class UserActionsTest extends FriendsTestCase {

    @Test
    public void removeBlockUnblockAndReport() throws Exception {
        signInWithFriends();
        final FriendsEditorActivity host = openFriendsEditor().get();
        final FragmentManager fm = host.getSupportFragmentManager();
        final ParcelableUser bob = new ParcelableUser(mBob), carol = new ParcelableUser(mCarol);

        ok(RemoveFriendsDialogFragment.show(fm, mAccount, new ArrayList<>(Collections.singletonList(bob))));
        // After bob is removed, carol is the only friend id left for the signed-in account.
        waitFor(() -> friendIds(null).equals(Collections.singletonList(mCarol.getId())));

        ok(BlockFriendsDialogFragment.show(fm, mAccount, carol));
        // The blocked flag is read back as the string "1" or "0".
        waitFor(() -> "1".equals(friendValue(mCarol, "blocked")));
        ok(UnblockFriendsDialogFragment.show(fm, mAccount, carol));
        waitFor(() -> "0".equals(friendValue(mCarol, "blocked")));

        ok(ReportUsersDialogFragment.show(fm, mAccount, carol));
        ok(ReportMessagesDialogFragment.show(fm, mAccount, 42L, 43L));
        // One report for carol and one for each of the two message ids make three. The list below
        // also fixes their order and format.
        waitFor(() -> mServer.getReports().size() == 3);
        assertEquals(Arrays.asList("user " + mAlice.getId() + " " + mCarol.getId(), "message " + mAlice.getId() + " 42",
                "message " + mAlice.getId() + " 43"), mServer.getReports());
    }

    private static void ok(DialogFragment df) {
        // Idles the main looper first so the dialog that show() queued is created before
        // getDialog() is called.
        shadowOf(Looper.getMainLooper()).idle();
        ((CatchChatAlertDialog) df.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
