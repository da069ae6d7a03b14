package briretor.chat.tools;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import briretor.chat.AppTestCase;

/**
 * Starts the app as a user would (the stand-in chat service and the app's settings pointing at it:
 * AppTestCase), then the MAIN/LAUNCHER activity under Robolectric. Prints the screen it lands on
 * and its views. Not named *Test, so `mvn test` skips it.
 *
 * <pre>
 *   mvn -q test-compile exec:exec@launch
 * </pre>
 */
public class LaunchApp extends AppTestCase {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(LaunchApp.class, "launch"));
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        final Intent intent = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        final Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        System.out.println("launching:   " + cls.getName());
        Activity screen = Robolectric.buildActivity(cls, intent).setup().get();
        // The launcher routes on to the screen the user lands on.
        final Intent next = Shadows.shadowOf(mApp).getNextStartedActivity();
        if (next != null) {
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        System.out.println("screen:      " + screen.getClass().getName());
        dump(screen.getWindow().getDecorView(), 0, screen.getResources());
    }

    private static void dump(View v, int depth, Resources res) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) sb.append("  ");
        sb.append(v.getClass().getName());
        if (v.getId() != View.NO_ID) {
            try {
                sb.append(" id=").append(res.getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException e) {
                sb.append(" id=0x").append(Integer.toHexString(v.getId()));
            }
        }
        if (v.getVisibility() != View.VISIBLE) sb.append(v.getVisibility() == View.GONE ? " GONE" : " INVISIBLE");
        if (v instanceof TextView) sb.append(" text=\"").append(((TextView) v).getText()).append('"');
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1, res);
        }
    }
}
