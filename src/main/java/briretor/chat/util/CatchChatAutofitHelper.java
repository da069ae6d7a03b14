package briretor.chat.util;

import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * Shrinks a TextView's text between a minimum and a maximum size so that it fits in at most
 * mMaxLines lines of the view's width. It refits whenever the text or the view's width changes.
 * AutoFitSizeListener only fits one line between fixed sizes, so the fit is measured here with a
 * StaticLayout instead.
 */
public class CatchChatAutofitHelper {

    private final TextView mTextView;
    private final TextPaint mPaint;

    private boolean mEnabled;
    private float mMinTextSize, mMaxTextSize;
    private int mMaxLines = 1;

    private CatchChatAutofitHelper(final TextView textView) {
        mTextView = textView;
        mPaint = new TextPaint();
        mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8,
                textView.getResources().getDisplayMetrics());
        mMaxTextSize = textView.getTextSize();
    }

    public static CatchChatAutofitHelper create(final TextView textView) {
        final CatchChatAutofitHelper helper = new CatchChatAutofitHelper(textView);
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                helper.refit();
            }
        });
        textView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                       int oldTop, int oldRight, int oldBottom) {
                // A new text size relayouts the view at the same width; only a width change
                // refits, so a fit never starts another.
                if (right - left != oldRight - oldLeft) {
                    helper.refit();
                }
            }
        });
        return helper;
    }

    public void setEnabled(final boolean enabled) {
        mEnabled = enabled;
        refit();
    }

    public void setMinTextSize(final int unit, final float size) {
        mMinTextSize = applyDimension(unit, size);
        refit();
    }

    public void setMaxTextSize(final int unit, final float size) {
        mMaxTextSize = applyDimension(unit, size);
        refit();
    }

    public void setTextSize(final int unit, final float size) {
        mTextView.setTextSize(unit, size);
        refit();
    }

    public void setMaxLines(final int lines) {
        mMaxLines = lines;
        refit();
    }

    private float applyDimension(final int unit, final float size) {
        final DisplayMetrics dm = mTextView.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(unit, size, dm);
    }

    private void refit() {
        final int width = mTextView.getWidth() - mTextView.getPaddingLeft() - mTextView.getPaddingRight();
        // Nothing is fitted while disabled or before the view has a usable width.
        if (!mEnabled || width <= 0) return;
        final CharSequence text = mTextView.getText();
        mPaint.set(mTextView.getPaint());
        final float size;
        if (fits(text, mMaxTextSize, width)) {
            size = mMaxTextSize;
        } else {
            // Bisects down to half a pixel: the lower bound always fits or is the minimum.
            float low = mMinTextSize, high = mMaxTextSize;
            while (high - low > 0.5f) {
                final float mid = (low + high) / 2;
                if (fits(text, mid, width)) {
                    low = mid;
                } else {
                    high = mid;
                }
            }
            size = low;
        }
        if (size != mTextView.getTextSize()) {
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    private boolean fits(final CharSequence text, final float size, final int width) {
        mPaint.setTextSize(size);
        final StaticLayout layout = new StaticLayout(text, mPaint, width, Layout.Alignment.ALIGN_NORMAL,
                1f, 0f, true);
        return layout.getLineCount() <= mMaxLines;
    }
}
