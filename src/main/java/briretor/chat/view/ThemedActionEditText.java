/*
 * An edit text whose input connection clears IME_FLAG_NO_ENTER_ACTION when running in an app. The
 * keyboard's Enter key can then carry the field's editor action instead of being left as a plain
 * Enter.
 */
package briretor.chat.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import briretor.chat.view.themed.ThemedEditText;

public class ThemedActionEditText extends ThemedEditText {

    public ThemedActionEditText(Context context) {
        this(context, null);
    }

    public ThemedActionEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ThemedActionEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public InputConnection onCreateInputConnection(@NonNull EditorInfo outAttrs) {
        final InputConnection ic;
        if (isInEditMode()) {
            ic = super.onCreateInputConnection(outAttrs);
        } else {
            ic = super.onCreateInputConnection(outAttrs);
            // Cleared after super has filled outAttrs, because super sets this flag for multi-line
            // text and would otherwise win. Layout previews keep the flags as super left them.
            outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }
        return ic;
    }
}
