/*
 * Resizes a TextView's text after each change so the whole text fits the view's inner width on one
 * line, kept between 22 and 36 sp. It copies the laid-out paint, measures the new text with it,
 * and scales the current size by the ratio of available width to measured width.
 */
package briretor.chat.util;

import android.text.Editable;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoFitSizeListener implements TextWatcher {

    private final TextView mTextView;
    private final TextPaint mTextPaint;
    private final float mMinSize, mMaxSize;

    public AutoFitSizeListener(final TextView textView) {
        mTextView = textView;
        mTextPaint = new TextPaint();
        final DisplayMetrics dm = textView.getResources().getDisplayMetrics();
        // Both limits are converted from sp to pixels once, because the computed size is in pixels
        // and is applied with COMPLEX_UNIT_PX.
        mMinSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, dm);
        mMaxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 36, dm);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        final float widthLimit = mTextView.getWidth() - mTextView.getPaddingLeft() - mTextView.getPaddingRight();
        float textSize;
        final Layout layout = mTextView.getLayout();
        // Before the first layout, or while the view has no inner width, the size is left
        // unchanged.
        if (layout == null || widthLimit <= 0) return;
        final TextPaint paint = layout.getPaint();
        mTextPaint.set(paint);
        // Scale the current size so the text fits on a single line
        textSize = mTextPaint.measureText(s, 0, s.length());
        // Example: an inner width of 600 px, a current size of 60 px and text measuring 900 px
        // give floor(600*60/900) = 40 px. With a scaled density of 2 the limits are 44 and 72 px,
        // so 44 px is applied. Empty text measures 0, and the float division yields infinity
        // before the clamp.
        textSize = FloatMath.floor(((widthLimit * paint.getTextSize()) / textSize));
        textSize = MathUtils.clamp(textSize, mMinSize, mMaxSize);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    private int indexOf(CharSequence charSequence, char delim, int count) {
        for (int i = 0, l = charSequence.length(); i < l; i++) {

        }
        return -1;
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

}
