/*
 * Makes TextView labels that set the app's typeface through ThemeUtils, whatever constructor
 * builds them.
 */
package briretor.chat.view.themed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import briretor.chat.util.ThemeUtils;

/**
 * A TextView in the brand font.
 */
public class ThemedTextView extends TextView {

    public ThemedTextView(Context context) {
        this(context, null);
    }

    public ThemedTextView(Context context, AttributeSet attrs) {
        // Falls back to the platform's default text-view style, so code-built labels look like
        // inflated ones.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public ThemedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Runs after super, so the typeface goes onto a view the platform has already styled.
        ThemeUtils.initTypeFace(this);
    }
}
