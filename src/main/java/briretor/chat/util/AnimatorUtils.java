/*
 * Fire-and-forget property animations on a view. A null view is ignored, and no animator is
 * returned for cancelling.
 */
package briretor.chat.util;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

public class AnimatorUtils {

    public static void playPulseAnimation(View view, long duration) {
        if (view == null) return;
        final AnimatorSet set = new AnimatorSet();
        // Both axes run through 1, 1.2, 1 together, so the view peaks 20% larger at half the
        // duration and ends at normal size.
        final ObjectAnimator animatorX = ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 1.2f, 1f);
        final ObjectAnimator animatorY = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 1.2f, 1f);
        set.playTogether(animatorX, animatorY);
        set.setDuration(duration);
        set.start();
    }

    public static void playFadeAnimation(View view, long duration, float... values) {
        if (view == null) return;
        // With a single value, ObjectAnimator starts from the view's current alpha; with several,
        // it steps through them in order over the duration.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, values);
        animator.setDuration(duration);
        animator.start();
    }
}
