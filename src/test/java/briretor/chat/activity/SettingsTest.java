/*
 * Covers three routes into settings. A long press on the welcome logo opens the header list, which
 * leads to the general page and About. The debug page opens when the secret-code broadcast is
 * delivered to its receiver. Helpers build and click list rows by position or preference key, and
 * advance the main looper 100 ms after each click so posted fragment and dialog work runs.
 * Preference checks read the app's shared preferences directly, so each click's saved value is
 * verified rather than only its display.
 */
package briretor.chat.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

import briretor.chat.AppTestCase;
import briretor.chat.R;
import briretor.chat.fragment.AboutFragment;
import briretor.chat.fragment.SettingsDetailsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings opened from the welcome screen (debug builds), the debug settings opened by the secret
 * code, and About.
 */
public class SettingsTest extends AppTestCase {

    /**
     * Reads the same file the app writes, named by SHARED_PREFERENCES_NAME from AppTestCase.
     */
    private SharedPreferences prefs() {
        return mApp.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 100 ms lets a click's posted transactions and dialogs run before the next lookup.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Builds the row from the adapter with no recycled view, so positions that are not attached
     * can still be clicked. The returned view is not the on-screen child.
     */
    private static View clickRow(ListView list, int position) {
        final View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
        return row;
    }

    /**
     * Only Preference items are compared, so headers or other list items are skipped. A missing
     * key fails the test.
     */
    private static int rowOf(ListView list, String key) {
        for (int i = 0; i < list.getCount(); i++) {
            final Object item = list.getItemAtPosition(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) return i;
        }
        throw new AssertionError("no row for " + key);
    }

    /**
     * The launcher routes to the welcome screen first; the long press on its logo is what starts
     * SettingsActivity.
     */
    private SettingsActivity openSettings() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        final WelcomeActivity welcome = next(WelcomeActivity.class);
        welcome.findViewById(R.id.catchchat_logo).performLongClick();
        return next(SettingsActivity.class);
    }

    /**
     * Clicks a header and returns the page it shows in place of the headers.
     */
    private static <T extends Fragment> T openHeader(SettingsActivity settings, int position, Class<T> cls) {
        // The clicked page is taken as the first fragment in the manager, and cls.cast throws if a
        // different page opened.
        clickRow(settings.getListView(), position);
        return cls.cast(settings.getFragmentManager().getFragments().get(0));
    }

    @Test
    public void generalSettingsAndDebugSettingsBySecretCode() throws Exception {
        final SettingsActivity settings = openSettings();
        // Two headers: the general page at 0 and About at 1.
        assertEquals(2, settings.getListView().getCount());
        final SettingsDetailsFragment general = openHeader(settings, 0, SettingsDetailsFragment.class);
        final ListView list = (ListView) general.getView().findViewById(android.R.id.list);
        assertFalse(prefs().getBoolean("save_photos_taken", false));
        // Clicking the row toggles the checkbox and saves it at once, turning false into true.
        clickRow(list, rowOf(list, "save_photos_taken"));
        assertTrue(prefs().getBoolean("save_photos_taken", false));

        // The system delivers the dialled code to the receivers that declare it (Robolectric's own
        // broadcast matching drops the filter's data, so the delivery is played here).
        final Intent code = new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://22824"));
        final List<ResolveInfo> receivers = mApp.getPackageManager().queryBroadcastReceivers(code, 0);
        // Exactly one receiver must declare the code. Its class is built by name so onReceive gets
        // the same intent the system would deliver.
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(mApp, code);
        // The receiver starts a second SettingsActivity, whose debug page is the first fragment
        // after idling.
        final SettingsActivity debug = next(SettingsActivity.class);
        idle();
        final SettingsDetailsFragment details = (SettingsDetailsFragment) debug.getFragmentManager().getFragments().get(0);
        // The API URL preference holds mServer's base URL, the address the app is pointed at in
        // tests.
        assertEquals(mServer.getBaseUrl(), ((EditTextPreference) details.findPreference(KEY_API_URL)).getText());

        // The proxy scheme row shows the scheme picked in its list as soon as it is saved.
        final ListView debugList = (ListView) details.getView().findViewById(android.R.id.list);
        final int schemeRow = rowOf(debugList, "proxy_scheme");
        clickRow(debugList, schemeRow);
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Clicking item 1 in the scheme list dialog saves "https".
        clickRow(dialog.getListView(), 1);
        assertEquals("https", prefs().getString("proxy_scheme", null));
        // The attached child is read here rather than the view clickRow built, mapping the adapter
        // position through the first visible one.
        final View row = debugList.getChildAt(schemeRow - debugList.getFirstVisiblePosition());
        assertEquals("HTTPS", ((TextView) row.findViewById(android.R.id.summary)).getText().toString());
    }

    @Test
    public void aboutShowsVersionAndResetsTutorials() throws Exception {
        final AboutFragment about = openHeader(openSettings(), 1, AboutFragment.class);
        final View view = about.getView();
        // The version text fills the template with "1.0" and 1.
        assertEquals(mApp.getString(R.string.app_version_with_code_template, "1.0", 1),
                ((TextView) view.findViewById(R.id.app_version)).getText().toString());
        // No store app here to rate it in.
        assertEquals(View.GONE, view.findViewById(R.id.rate_us).getVisibility());

        view.findViewById(R.id.view_tos).performClick();
        final Intent tos = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tos.getAction());
        // Only the action and the http scheme are checked, not the full address.
        assertEquals("http", tos.getData().getScheme());

        prefs().edit().putBoolean(KEY_TUTORIALS_SHOWN, true).commit();
        view.findViewById(R.id.reset_tutorials).performClick();
        // Resetting removes the key outright rather than setting it to false.
        assertFalse(prefs().contains(KEY_TUTORIALS_SHOWN));
        // After the reset, About sends the app back through the launcher.
        next(LauncherActivity.class);

        // The standalone AboutActivity shows the same version, and its reset also removes the key;
        // no launcher start is checked for this screen.
        final AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(mApp.getString(R.string.app_version_with_code_template, "1.0", 1),
                ((TextView) activity.findViewById(R.id.app_version)).getText().toString());
        prefs().edit().putBoolean(KEY_TUTORIALS_SHOWN, true).commit();
        activity.findViewById(R.id.reset_tutorials).performClick();
        assertFalse(prefs().contains(KEY_TUTORIALS_SHOWN));
    }
}
