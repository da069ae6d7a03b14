/*
 * Relative layout that lets a gesture helper see each touch event before normal dispatch, so a
 * gesture listener can react to swipes whether or not a child later consumes them.
 */
package briretor.chat.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import briretor.chat.view.helper.GestureViewHelper;

public class MessageBottomRelativeLayout extends RelativeLayout {
    private final GestureViewHelper mHelper;

    public MessageBottomRelativeLayout(Context context) {
        this(context, null);
    }

    public MessageBottomRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageBottomRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mHelper = new GestureViewHelper(context);
    }

    public void setOnGestureListener(GestureDetector.OnGestureListener listener) {
        mHelper.setOnGestureListener(listener);
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        // Events reach the helper only while the view is enabled; dispatch to children happens
        // either way, and its result is returned unchanged.
        if (isEnabled()) {
            mHelper.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
