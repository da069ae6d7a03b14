/*
 * Profile image view that tells an EffectViewHelper when pressing or activating the view changes
 * the helper's state. Both setters compare the helper's state before and after the parent call and
 * call updateButtonState only when it changed.
 */
package briretor.chat.view;

import android.content.Context;
import android.util.AttributeSet;

import briretor.chat.view.helper.EffectViewHelper;

public class EffectProfileImageView extends ProfileImageView {

    private final EffectViewHelper mHelper;

    public EffectProfileImageView(Context context) {
        this(context, null);
    }

    public EffectProfileImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EffectProfileImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mHelper = new EffectViewHelper(this);
    }

    @Override
    public void setPressed(final boolean pressed) {
        // Reading the state before super is what makes the comparison possible; once super runs,
        // the new flag is already applied.
        final boolean oldState = mHelper.getState();
        super.setPressed(pressed);
        final boolean state = mHelper.getState();
        if (oldState != state) {
            mHelper.updateButtonState();
        }
    }

    @Override
    public void setActivated(final boolean activated) {
        final boolean oldState = mHelper.getState();
        super.setActivated(activated);
        final boolean state = mHelper.getState();
        if (oldState != state) {
            mHelper.updateButtonState();
        }
    }
}
