/*
 * Drives the app's activities under Robolectric as a first-time user would, then checks the
 * account, the friends rows and the grid adapter they end up in. The main test passes each step's
 * activity into the next one: a click on the welcome screen yields an intent-for-result, that
 * intent builds the sign-up screen, and the sign-up result is handed back to the welcome screen
 * before the launcher leads on to the main screen. Both avatar tests reach a sign-up screen with a
 * picked image through openSignUpWithAvatar. They read the error message out of the dialog tagged
 * unable_to_create_user through errorShown.
 */
package briretor.chat.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import briretor.chat.AppTestCase;
import briretor.chat.R;
import briretor.chat.adapter.FriendsGridAdapter;
import briretor.chat.model.ParcelableUser;
import briretor.chat.provider.CatchChatDataStore.Friends;
import briretor.chat.util.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first user: from the launcher through the welcome screen and sign-up (profile, phone number,
 * the code the stand-in service texted) to an account and the main screen showing the official
 * friend. Then a sign-up tried again with the picked avatar, and an avatar that can't be read.
 */
public class FirstUserTest extends AppTestCase {

    @Test
    public void signUpAndSeeTheOfficialFriend() throws Exception {
        // Only the launcher is built here; the welcome screen is obtained through next rather than
        // built directly.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        final WelcomeActivity welcome = next(WelcomeActivity.class);
        welcome.findViewById(R.id.sign_up).performClick();
        // Sign-up is started for a result, so the request is kept: its intent builds the sign-up
        // screen below and is passed again when the result goes back to the welcome screen.
        final ShadowActivity.IntentForResult signUpRequest = shadowOf(welcome).getNextStartedActivityForResult();
        final SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, signUpRequest.intent).setup().get();
        // Runs main-looper tasks scheduled within the next 100 ms before any field is filled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        ((EditText) signUp.findViewById(R.id.edit_username)).setText("alice");
        ((EditText) signUp.findViewById(R.id.edit_password)).setText("secret");
        // The same next button advances every page; on the first page it submits the username and
        // password, and the test waits for page index 1 instead of asserting right away.
        signUp.findViewById(R.id.sign_up_next).performClick();
        final ViewPager pages = (ViewPager) signUp.findViewById(R.id.view_pager);
        waitFor(() -> pages.getCurrentItem() == 1);

        ((EditText) signUp.findViewById(R.id.country_code)).setText("86");
        ((EditText) signUp.findViewById(R.id.phone_number)).setText("13800000001");
        signUp.findViewById(R.id.sign_up_next).performClick();
        waitFor(() -> pages.getCurrentItem() == 2);

        ((EditText) signUp.findViewById(R.id.sms_verify_code)).setText(mServer.getLastSmsCode("13800000001"));
        signUp.findViewById(R.id.sign_up_next).performClick();
        // A finishing sign-up screen marks the last page as done; its result code and intent are
        // read only after this.
        waitFor(signUp::isFinishing);

        // The result is handed to the welcome screen by hand, along with the original request
        // intent so that it matches the request.
        shadowOf(welcome).receiveResult(signUpRequest.intent, shadowOf(signUp).getResultCode(),
                shadowOf(signUp).getResultIntent());
        // Exactly one account of ACCOUNT_TYPE is expected, named after the username typed on the
        // first page.
        final Account[] accounts = AccountManager.get(mApp).getAccountsByType(ACCOUNT_TYPE);
        assertEquals(1, accounts.length);
        assertEquals("alice", accounts[0].name);

        // The launcher is stepped through again, now with an account present, and the main screen
        // is expected to follow it.
        next(LauncherActivity.class);
        final MainActivity main = next(MainActivity.class);
        // Services started so far are run before the friends table is checked.
        runStartedServices();
        // Friends rows are keyed by the id stored as USER_DATA_ID on the account, not by the
        // account name.
        final String accountId = AccountManager.get(mApp).getUserData(accounts[0], USER_DATA_ID);
        waitFor(() -> {
            // try-with-resources closes the cursor that is opened each time the condition is
            // evaluated.
            try (Cursor c = mApp.getContentResolver().query(Friends.CONTENT_URI, null, Friends.ACCOUNT_ID + " = ? AND "
                    + Friends.USER_ID + " = ?", new String[]{accountId, OFFICIAL_ACCOUNT_ID}, null)) {
                // Exactly one row is required, so a duplicate official friend under this account
                // keeps the condition false.
                return c.getCount() == 1;
            }
        });
        // A row in the provider is not enough; the grid's adapter must hold the official friend
        // too.
        final FriendsGridAdapter adapter = (FriendsGridAdapter) main.getFriendsGridFragment().getGridView().getAdapter();
        waitFor(() -> {
            // getActualCount bounds the scan, and null users from getUser are skipped.
            for (int i = 0; i < adapter.getActualCount(); i++) {
                final ParcelableUser user = adapter.getUser(i);
                if (user != null && OFFICIAL_ACCOUNT_ID.equals(user.getId())) return true;
            }
            return false;
        });
        // The grid view itself must also report at least one cell.
        assertTrue(main.getFriendsGridFragment().getGridView().getCount() > 0);
    }

    /**
     * A first attempt with a picked avatar fails on a taken name; the next one, under another
     * name, goes through with the same avatar.
     */
    @Test
    public void signUpAgainWithThePickedAvatar() throws Exception {
        // alice already exists on the server, so the first attempt below runs into the taken-name
        // error.
        createUser("alice", "secret");
        final SignUpActivity signUp = openSignUpWithAvatar(true);
        ((EditText) signUp.findViewById(R.id.edit_username)).setText("alice");
        signUp.findViewById(R.id.sign_up_next).performClick();
        // The error shows up as a dialog, so the test waits for errorShown before it compares the
        // message with the string resource.
        waitFor(() -> errorShown(signUp) != null);
        assertEquals(mApp.getString(R.string.username_has_been_taken_message), errorShown(signUp));
        ((DialogFragment) signUp.getSupportFragmentManager().findFragmentByTag("unable_to_create_user")).dismiss();

        ((EditText) signUp.findViewById(R.id.edit_username)).setText("alice2");
        // Only the username changes; the second attempt reuses the password and the avatar set up
        // by openSignUpWithAvatar.
        signUp.findViewById(R.id.sign_up_next).performClick();
        final ViewPager pages = (ViewPager) signUp.findViewById(R.id.view_pager);
        // Reaching page 1 means the profile step accepted alice2.
        waitFor(() -> pages.getCurrentItem() == 1);
        // Logging in as alice2 returns the avatar URL the account was saved with, and its last
        // path segment is the key used to look up the upload on mServer.
        final String avatar = Utils.getCatchChatInstance(mApp).loginWithPassword("alice2", "secret").getAvatar();
        assertNotNull(mServer.getUpload(Uri.parse(avatar).getLastPathSegment()));
    }

    /**
     * A picked avatar that can no longer be read is a failure to create the user, not a taken name.
     */
    @Test
    public void anUnreadableAvatarIsNoTakenName() throws Exception {
        // false leaves picked.png unwritten, so the URI handed to sign-up names a file that was
        // never created.
        final SignUpActivity signUp = openSignUpWithAvatar(false);
        ((EditText) signUp.findViewById(R.id.edit_username)).setText("alice");
        signUp.findViewById(R.id.sign_up_next).performClick();
        waitFor(() -> errorShown(signUp) != null);
        // The generic create-user message is what separates this case from the taken-name message
        // in the previous test.
        assertEquals(mApp.getString(R.string.unable_to_create_user_message), errorShown(signUp));
    }

    /**
     * The sign-up screen with the password typed and an avatar picked: a small image, or a file
     * gone since it was picked.
     */
    private SignUpActivity openSignUpWithAvatar(boolean exists) throws Exception {
        // Built without an intent, unlike the path through the welcome screen in the first test.
        final SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((EditText) signUp.findViewById(R.id.edit_password)).setText("secret");
        // The file sits in the app's cache dir; the screen only ever receives its URI.
        final File picked = new File(mApp.getCacheDir(), "picked.png");
        if (exists) {
            try (FileOutputStream os = new FileOutputStream(picked)) {
                // A 64 by 64 ARGB_8888 bitmap is written as PNG; PNG is lossless, so the quality
                // value of 100 is ignored.
                Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
            }
        }
        // The click is expected to start an activity for a result, whose intent is taken from the
        // shadow and answered with RESULT_OK and the file URI as data.
        signUp.findViewById(R.id.user_profile_image).performClick();
        shadowOf(signUp).receiveResult(shadowOf(signUp).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The username is left for the caller to type.
        return signUp;
    }

    /**
     * The message of the sign-up error on screen, or null.
     */
    private static String errorShown(SignUpActivity signUp) {
        // A fragment that has no dialog, or whose dialog is not showing, gives null, so the
        // callers' waitFor keeps waiting.
        final DialogFragment f = (DialogFragment) signUp.getSupportFragmentManager()
                .findFragmentByTag("unable_to_create_user");
        // The message comes from the fragment's arguments under the key message, not from the
        // dialog's views.
        return f != null && f.getDialog() != null && f.getDialog().isShowing()
                ? f.getArguments().getString("message") : null;
    }
}
