/*
 * Walks the main screen's drawer in one long test, with two accounts on the device and alice shown
 * first. The test plays the system's part by hand: it captures each intent started for a result,
 * builds the target activity from it, and feeds the result back with receiveResult, in the order
 * chooser, crop, picker, main screen. The avatar is checked against the server's stored upload and
 * the user the service returns, the nickname against account user data, and the switch by
 * relaunching under bobby.
 */
package briretor.chat.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import briretor.chat.AppTestCase;
import briretor.chat.R;
import briretor.chat.api.User;
import briretor.chat.dialog.CatchChatAlertDialog;
import briretor.chat.fragment.DashboardFragment;
import briretor.chat.util.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer on the main screen: the profile header, a new avatar picked, cropped and uploaded, a
 * new nickname, the location switch, feedback and a switch to another account.
 */
public class DashboardTest extends AppTestCase {

    @Test
    public void editProfileToggleLocationAndSwitchAccount() throws Exception {
        final User alice = createUser("alice", "secret");
        final Account account = addAccount(alice);
        // A second account, so the switch at the end has somewhere to go.
        addAccount(createUser("bobby", "secret"));
        Robolectric.buildActivity(LauncherActivity.class).setup();
        final MainActivity main = next(MainActivity.class);
        final DashboardFragment dashboard = (DashboardFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.dashboard_fragment_container);
        final TextView name = (TextView) dashboard.getView().findViewById(R.id.user_name);
        assertEquals("alice", name.getText().toString());

        // avatar: tap the image, pick a file, crop it; the crop goes up to the service
        dashboard.getView().findViewById(R.id.user_profile_image).performClick();
        // The image tap asks for a result, and its intent builds ImagePickerActivity, which itself
        // starts a chooser for a result.
        final ShadowActivity.IntentForResult pickRequest = shadowOf(main).getNextStartedActivityForResult();
        final ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class,
                pickRequest.intent).setup().get();
        final Intent chooser = shadowOf(picker).getNextStartedActivityForResult().intent;
        final File picked = new File(mApp.getCacheDir(), "picked.png");
        // A 64 by 48 PNG in the cache stands as the picked file, and its file URI is returned as
        // the chooser's data.
        try (FileOutputStream os = new FileOutputStream(picked)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The picked image makes the picker request a crop.
        final ShadowActivity.IntentForResult cropRequest = shadowOf(picker).getNextStartedActivityForResult();
        final ImageCropActivity crop = Robolectric.buildActivity(ImageCropActivity.class, cropRequest.intent)
                .setup().get();
        // Done only becomes enabled once the crop screen is ready, so the click waits for it.
        waitFor(() -> crop.findViewById(R.id.crop_done).isEnabled());
        crop.findViewById(R.id.crop_done).performClick();
        assertTrue(crop.isFinishing());
        // Hands the crop's result to the picker, which then finishes with RESULT_OK; its result
        // intent answers the main screen's first request.
        shadowOf(picker).receiveResult(cropRequest.intent, shadowOf(crop).getResultCode(),
                shadowOf(crop).getResultIntent());
        waitFor(picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(main).receiveResult(pickRequest.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        final AccountManager am = AccountManager.get(mApp);
        // The avatar URL reaches account user data after the upload, and its last path segment
        // names the upload on the server.
        waitFor(() -> am.getUserData(account, USER_DATA_AVATAR) != null);
        final String avatar = am.getUserData(account, USER_DATA_AVATAR);
        final byte[] uploaded = mServer.getUpload(Uri.parse(avatar).getLastPathSegment());
        assertNotNull(uploaded);
        // The service returns the same avatar URL for alice.
        assertEquals(avatar, Utils.getCatchChatInstance(mApp, alice.getId(), alice.getToken()).showUser(alice.getId())
                .getAvatar());

        // nickname: the dialog sends it, the header shows what the service stored
        dashboard.getView().findViewById(R.id.button_edit_nickname).performClick();
        // Commits the child fragment transaction and idles the looper, so the edit_nickname dialog
        // exists.
        dashboard.getChildFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        final DialogFragment nicknameDialog = (DialogFragment) dashboard.getChildFragmentManager()
                .findFragmentByTag("edit_nickname");
        final CatchChatAlertDialog dialog = (CatchChatAlertDialog) nicknameDialog.getDialog();
        ((EditText) dialog.findViewById(R.id.edit_nickname)).setText("Alice A.");
        dialog.getButton(CatchChatAlertDialog.BUTTON_POSITIVE).performClick();
        // The header updates from the service's answer, not from the typed text, so it is awaited;
        // user data then holds the same value and the dialog is dismissed.
        waitFor(() -> "Alice A.".equals(name.getText().toString()));
        assertEquals("Alice A.", am.getUserData(account, USER_DATA_NICKNAME));
        assertFalse(dialog.isShowing());

        // location switch, kept in the preferences the main screen reads
        dashboard.getView().findViewById(R.id.button_toggle_location).performClick();
        // The read defaults to true, so getting false proves the toggle stored false.
        assertFalse(mApp.getSharedPreferences("preferences", 0).getBoolean("location_enabled", true));

        // feedback: an e-mail chooser
        final ListView list = dashboard.getListView();
        // The third item after the header rows is feedback.
        list.performItemClick(null, list.getHeaderViewsCount() + 2, 0);
        final Intent feedback = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, feedback.getAction());
        final Intent mail = feedback.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps a mail intent of type message/rfc822 with a single recipient.
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // account switch: hold the avatar, choose bobby; the app restarts under bobby
        assertTrue(dashboard.getView().findViewById(R.id.user_profile_image).performLongClick());
        // The long press asks for an account choice, and the result names bobby's account and type
        // as a chooser would.
        final ShadowActivity.IntentForResult chooseRequest = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(chooseRequest.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, "bobby").putExtra(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE));
        // Choosing finishes the main screen, makes bobby current and starts the launcher, which
        // opens a new main screen.
        assertTrue(main.isFinishing());
        assertEquals("bobby", Utils.getCurrentAccount(mApp).name);
        next(LauncherActivity.class);
        final MainActivity bobMain = next(MainActivity.class);
        final DashboardFragment bobDashboard = (DashboardFragment) bobMain.getSupportFragmentManager()
                .findFragmentById(R.id.dashboard_fragment_container);
        // The new header shows bobby.
        assertEquals("bobby", ((TextView) bobDashboard.getView().findViewById(R.id.user_name)).getText().toString());
    }
}
