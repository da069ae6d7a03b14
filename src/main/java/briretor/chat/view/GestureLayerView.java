/*
 * A plain view that, once given a gesture listener, sends every touch only to a GestureDetector
 * built from it, and reports a touch as handled only when the detector handled it and the view is
 * enabled.
 */
package briretor.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GestureLayerView extends View {

    private GestureDetector mGestureDetector;

    public GestureLayerView(Context context) {
        this(context, null);
    }

    public GestureLayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureLayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A null listener drops the detector and restores normal view dispatch; each call builds a
     * fresh detector.
     */
    public void setOnGestureListener(GestureDetector.OnGestureListener gestureListener) {
        if (gestureListener == null) {
            mGestureDetector = null;
        } else {
            mGestureDetector = new GestureDetector(getContext(), gestureListener);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A disabled view reports false, so its parent can offer the touch to other views, though
        // the detector still sees it.
        if (mGestureDetector == null) return super.dispatchTouchEvent(event) && isEnabled();
        return mGestureDetector.onTouchEvent(event) && isEnabled();
    }
}
