package briretor.chat.activity;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import briretor.chat.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tutorial on the first start of the main screen, page by page to its end, and not
 * shown again on the next start.
 */
public class TutorialTest extends FriendsTestCase {

    @Test
    public void tutorialRunsOnceToItsEnd() throws Exception {
        signInWithFriends();
        final ViewGroup container = (ViewGroup) mMain.findViewById(R.id.tutorial_container);
        mMain.findViewById(R.id.welcome_start).performClick();
        // Taking a photo and recording a video for the official account: each step's tip.
        final ToolTipRelativeLayout tips = mMain.getToolTipContainer();
        tip(tips).performClick();
        tip(tips).performClick();
        // No unread message to open, so the last page follows at once.
        assertEquals(1, container.getChildCount());
        final View lastPage = container.getChildAt(0);
        assertNotNull(tip(tips));
        lastPage.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(0, container.getChildCount());
        assertTrue(mMain.getSharedPreferences().getBoolean("tutorials_shown", false));

        Robolectric.buildActivity(LauncherActivity.class).setup();
        final MainActivity again = next(MainActivity.class);
        assertEquals(0, ((ViewGroup) again.findViewById(R.id.tutorial_container)).getChildCount());
    }

    private static ToolTipView tip(ToolTipRelativeLayout tips) {
        for (int i = 0; i < tips.getChildCount(); i++) {
            if (tips.getChildAt(i) instanceof ToolTipView) return (ToolTipView) tips.getChildAt(i);
        }
        throw new AssertionError("no tip shown");
    }
}
