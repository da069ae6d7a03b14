/*
 * Themed button that disables itself for a given time. startCountdown cancels any running timer
 * and starts a new one. The timer disables the button on each 200 ms tick and enables it again
 * when the time runs out.
 */
package briretor.chat.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;

import briretor.chat.view.themed.ThemedButton;

public class CountDownButton extends ThemedButton {

    private ButtonCountDownTimer mTimer;

    public CountDownButton(final Context context) {
        super(context);
    }

    public CountDownButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CountDownButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Calling again restarts the count with the new duration rather than leaving an old timer that
     * could re-enable the button early.
     */
    public void startCountdown(long timeInMillis) {
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new ButtonCountDownTimer(this, timeInMillis);
        mTimer.start();
    }

    static class ButtonCountDownTimer extends CountDownTimer {

        private final CountDownButton mButton;

        ButtonCountDownTimer(CountDownButton button, long millisInFuture) {
            // The button is disabled only from onTick, not when start is called, so it stays
            // enabled until the first tick is delivered.
            super(millisInFuture, 200);
            mButton = button;
        }

        @Override
        public void onTick(final long millisUntilFinished) {
            mButton.setEnabled(false);
        }

        @Override
        public void onFinish() {
            mButton.setEnabled(true);
        }
    }

}
