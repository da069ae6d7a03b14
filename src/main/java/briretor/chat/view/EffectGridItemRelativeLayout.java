/*
 * Square relative layout for a grid item that keeps an EffectViewHelper in step with its pressed
 * and activated states. Each setter reads the helper's state before and after calling the parent,
 * and asks the helper to update only when that state changed, so calls that change nothing cause
 * no update.
 */
package briretor.chat.view;

import android.content.Context;
import android.util.AttributeSet;

import briretor.chat.view.helper.EffectViewHelper;

public class EffectGridItemRelativeLayout extends SquareRelativeLayout {

    private final EffectViewHelper mHelper;

    public EffectGridItemRelativeLayout(Context context) {
        this(context, null);
    }

    public EffectGridItemRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EffectGridItemRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mHelper = new EffectViewHelper(this);
    }

    @Override
    public void setActivated(final boolean activated) {
        // The state has to be read before super, because super applies the new flag that the
        // helper's state reflects.
        final boolean oldState = mHelper.getState();
        super.setActivated(activated);
        final boolean state = mHelper.getState();
        if (oldState != state) {
            mHelper.updateButtonState();
        }
    }

    @Override
    public void setPressed(final boolean pressed) {
        final boolean oldState = mHelper.getState();
        super.setPressed(pressed);
        final boolean state = mHelper.getState();
        if (oldState != state) {
            mHelper.updateButtonState();
        }
    }
}
