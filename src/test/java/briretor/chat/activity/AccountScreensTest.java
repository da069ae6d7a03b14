/*
 * Runs the launcher's routing, the username-repair screen and sign-out end to end against the
 * local chat server that AppTestCase starts before each test. Each test creates users through the
 * app's client, signs them in on the device with addAccount, then builds LauncherActivity and
 * follows what it starts with next. Network work runs off the main thread, so results are awaited
 * with waitFor, which pumps the main looper until a condition holds.
 */
package briretor.chat.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import briretor.chat.AppTestCase;
import briretor.chat.R;
import briretor.chat.api.User;
import briretor.chat.dialog.CatchChatAlertDialog;
import briretor.chat.fragment.SignOutConfirmDialogFragment;
import briretor.chat.util.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher's routing, the screen that fixes a username the service no longer accepts, and
 * signing out, with a second account on the device.
 */
public class AccountScreensTest extends AppTestCase {

    @Test
    public void launcherOpensWelcomeWithoutAccountAndMainScreenWithOne() throws Exception {
        // With no account on the device, the launcher must start the welcome screen, and next
        // checks that.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        next(WelcomeActivity.class);

        addAccount(createUser("bob_1", "pw"));
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // The intent is read directly rather than through next, so the main screen is only
        // checked, not built.
        assertEquals(MainActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void invalidUsernameIsFixedAndTheAccountKeepsItsData() throws Exception {
        // Taken first, so that the later rename to this name is refused by the service.
        createUser("taken_name", "pw");
        final User user = createUser("b.b", "pw");
        final Account old = addAccount(user);
        addAccount(createUser("dave", "pw"));
        final AccountManager am = AccountManager.get(mApp);
        // Kept to prove that the auth token moves over to the renamed account.
        final String token = am.peekAuthToken(old, AUTH_TOKEN_TYPE);

        Robolectric.buildActivity(LauncherActivity.class).setup();
        final UsernameNotValidActivity screen = next(UsernameNotValidActivity.class);
        final EditText edit = (EditText) screen.findViewById(R.id.edit_username);
        // The change button stays disabled until the field holds an acceptable name.
        assertFalse(screen.findViewById(R.id.change).isEnabled());

        // A name someone else has: the service refuses and the account stays as it was.
        edit.setText("taken_name");
        // Cleared, so that the wait below ends on the log line of this refused request and not on
        // an earlier one.
        ShadowLog.clear();
        screen.findViewById(R.id.change).performClick();
        waitFor(() -> !ShadowLog.getLogsForTag("CatchChat").isEmpty());
        assertFalse(screen.isFinishing());
        assertEquals("b.b", Utils.getCurrentAccount(mApp).name);

        edit.setText("bob_fixed");
        assertTrue(screen.findViewById(R.id.change).isEnabled());
        screen.findViewById(R.id.change).performClick();
        // Only a successful rename finishes the screen; after the refusal above it stayed open.
        waitFor(screen::isFinishing);
        // The main screen opens for the fixed account, not for the other one.
        final Account fixed = next(MainActivity.class).getCurrentAccount();
        assertEquals("bob_fixed", fixed.name);
        // Still two accounts: the rename replaced b.b rather than adding a third.
        assertEquals(2, am.getAccountsByType(ACCOUNT_TYPE).length);
        assertEquals(user.getId(), am.getUserData(fixed, USER_DATA_ID));
        assertEquals(token, am.peekAuthToken(fixed, AUTH_TOKEN_TYPE));
        // Signing in on the service with the new name returns the same user id, so the server side
        // was renamed too.
        assertEquals(user.getId(), Utils.getCatchChatInstance(mApp).loginWithPassword("bob_fixed", "pw").getId());
    }

    @Test
    public void signOutRemovesTheAccountAndGoesOnToTheOther() throws Exception {
        addAccount(createUser("carol", "pw"));
        addAccount(createUser("dave", "pw"));
        Robolectric.buildActivity(LauncherActivity.class).setup();
        final MainActivity main = next(MainActivity.class);

        new SignOutConfirmDialogFragment().show(main.getSupportFragmentManager(), "sign_out");
        // The show is a fragment transaction that commits on the looper, so the dialog can only be
        // fetched after this wait.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("sign_out") != null);
        final Dialog dialog = ((SignOutConfirmDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("sign_out")).getDialog();
        ((CatchChatAlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(main::isFinishing);
        // Carol's account is gone and no current account is set, so the relaunched launcher falls
        // to dave, the only one left.
        assertEquals(1, AccountManager.get(mApp).getAccountsByType(ACCOUNT_TYPE).length);
        assertNull(Utils.getCurrentAccount(mApp));
        next(LauncherActivity.class);
        assertEquals("dave", next(MainActivity.class).getCurrentAccount().name);
    }
}
