/*
 * Frame layout that turns system window insets into padding: the left and right insets as given,
 * the top reduced by the helper that removes the action bar height, and no bottom padding.
 */
package briretor.chat.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import briretor.chat.util.Utils;

public class MessageActionBarView extends FrameLayout {
    public MessageActionBarView(Context context) {
        super(context);
    }

    public MessageActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageActionBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        setPadding(insets.left, Utils.getInsetsTopWithoutActionBarHeight(getContext(), insets.top), insets.right, 0);
        return super.fitSystemWindows(insets);
    }
}
