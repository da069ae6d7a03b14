/*
 * Sets a view's background drawable through ViewCompat, which picks the call suited to the running
 * platform version.
 */
package briretor.chat.util.accessor;

import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.view.View;

public class ViewAccessor {

    public static void setBackground(final View view, final Drawable background) {
        ViewCompat.setBackground(view, background);
    }
}
