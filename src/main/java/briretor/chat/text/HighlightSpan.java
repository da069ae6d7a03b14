/*
 * Character style that only recolors the covered text to the paint's link color, with no click
 * behavior.
 */
package briretor.chat.text;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

public class HighlightSpan extends CharacterStyle {
    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setColor(tp.linkColor);
    }
}
