/*
 * Makes EditText fields that set the app's typeface through ThemeUtils, whatever constructor
 * builds them.
 */
package briretor.chat.view.themed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import briretor.chat.util.ThemeUtils;

/**
 * A EditText in the brand font.
 */
public class ThemedEditText extends EditText {

    public ThemedEditText(Context context) {
        this(context, null);
    }

    public ThemedEditText(Context context, AttributeSet attrs) {
        // Falls back to the platform's default edit-text style, so code-built fields look like
        // inflated ones.
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ThemedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Runs after super, so the typeface goes onto a view the platform has already styled.
        ThemeUtils.initTypeFace(this);
    }
}
