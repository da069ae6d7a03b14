package briretor.chat.view.helper;

import android.view.View;

import briretor.chat.util.AnimatorUtils;

/**
 * Press effect for a view: it dims while pressed or activated, and fades back with a pulse when
 * released.
 */
public class EffectViewHelper {

    private static final long DURATION = 150L;
    private static final float ALPHA_PRESSED = 0.6f;

    private final View mView;

    public EffectViewHelper(View view) {
        mView = view;
    }

    public boolean getState() {
        return mView.isPressed() || mView.isActivated();
    }

    public void updateButtonState() {
        if (getState()) {
            AnimatorUtils.playFadeAnimation(mView, DURATION, mView.getAlpha(), ALPHA_PRESSED);
        } else {
            AnimatorUtils.playFadeAnimation(mView, DURATION, mView.getAlpha(), 1f);
            AnimatorUtils.playPulseAnimation(mView, DURATION * 2);
        }
    }
}
