/*
 * Makes Button widgets that set the app's typeface through ThemeUtils, whatever constructor builds
 * them.
 */
package briretor.chat.view.themed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import briretor.chat.util.ThemeUtils;

/**
 * A Button in the brand font.
 */
public class ThemedButton extends Button {

    public ThemedButton(Context context) {
        // Chains with null attributes, so every path ends in the three-argument constructor.
        this(context, null);
    }

    public ThemedButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public ThemedButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Runs after super, so the typeface goes onto a view the platform has already styled.
        ThemeUtils.initTypeFace(this);
    }
}
