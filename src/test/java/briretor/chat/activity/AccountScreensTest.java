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
 * signing out.
 */
public class AccountScreensTest extends AppTestCase {

    @Test
    public void launcherOpensWelcomeWithoutAccountAndMainScreenWithOne() throws Exception {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        next(WelcomeActivity.class);

        addAccount(createUser("bob_1", "pw"));
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertEquals(MainActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void invalidUsernameIsFixedAndTheAccountKeepsItsData() throws Exception {
        createUser("taken_name", "pw");
        final User user = createUser("b.b", "pw");
        final Account old = addAccount(user);
        final AccountManager am = AccountManager.get(mApp);
        final String token = am.peekAuthToken(old, AUTH_TOKEN_TYPE);

        Robolectric.buildActivity(LauncherActivity.class).setup();
        final UsernameNotValidActivity screen = next(UsernameNotValidActivity.class);
        final EditText edit = (EditText) screen.findViewById(R.id.edit_username);
        assertFalse(screen.findViewById(R.id.change).isEnabled());

        // A name someone else has: the service refuses and the account stays as it was.
        edit.setText("taken_name");
        ShadowLog.clear();
        screen.findViewById(R.id.change).performClick();
        waitFor(() -> !ShadowLog.getLogsForTag("CatchChat").isEmpty());
        assertFalse(screen.isFinishing());
        assertEquals("b.b", am.getAccountsByType(ACCOUNT_TYPE)[0].name);

        edit.setText("bob_fixed");
        assertTrue(screen.findViewById(R.id.change).isEnabled());
        screen.findViewById(R.id.change).performClick();
        waitFor(screen::isFinishing);
        final Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
        assertEquals(1, accounts.length);
        assertEquals("bob_fixed", accounts[0].name);
        assertEquals(user.getId(), am.getUserData(accounts[0], USER_DATA_ID));
        assertEquals(token, am.peekAuthToken(accounts[0], AUTH_TOKEN_TYPE));
        assertEquals(user.getId(), Utils.getCatchChatInstance(mApp).loginWithPassword("bob_fixed", "pw").getId());
        next(MainActivity.class);
    }

    @Test
    public void signOutRemovesTheAccountAndReturnsToWelcome() throws Exception {
        addAccount(createUser("carol", "pw"));
        Robolectric.buildActivity(LauncherActivity.class).setup();
        final MainActivity main = next(MainActivity.class);

        new SignOutConfirmDialogFragment().show(main.getSupportFragmentManager(), "sign_out");
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("sign_out") != null);
        final Dialog dialog = ((SignOutConfirmDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("sign_out")).getDialog();
        ((CatchChatAlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(main::isFinishing);
        assertEquals(0, AccountManager.get(mApp).getAccountsByType(ACCOUNT_TYPE).length);
        assertNull(Utils.getCurrentAccount(mApp));
        next(LauncherActivity.class);
        next(WelcomeActivity.class);
    }
}
