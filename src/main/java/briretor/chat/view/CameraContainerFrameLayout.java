/*
 * Frame layout that lets an optional gesture listener claim a touch stream before its children see
 * it. setOnGestureListener builds or clears a GestureDetector. onInterceptTouchEvent feeds the
 * down event to the detector, and if the detector reports it handled, intercepts the gesture so
 * that later events arrive in onTouchEvent, which also forwards them to the detector. mDownHandled
 * carries that decision from the down event until up or cancel.
 */
package briretor.chat.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class CameraContainerFrameLayout extends FrameLayout {

    /**
     * Null when no listener is set; then both touch methods fall back to plain FrameLayout
     * behaviour.
     */
    private GestureDetector mGestureDetector;
    /**
     * True while the current gesture's down event was consumed by the detector; reset on up or
     * cancel.
     */
    private boolean mDownHandled;

    public CameraContainerFrameLayout(final Context context) {
        super(context);
    }

    public CameraContainerFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraContainerFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnGestureListener(GestureDetector.OnGestureListener gestureListener) {
        if (gestureListener == null) {
            mGestureDetector = null;
            return;
        }
        mGestureDetector = new GestureDetector(getContext(), gestureListener);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (mGestureDetector == null) return super.onTouchEvent(event);
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull final MotionEvent event) {
        final int action = event.getAction();
        if (isEnabled() && mGestureDetector != null) {
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    mDownHandled = mGestureDetector.onTouchEvent(event);
                    // If the detector rejects the down, a cancel copied from it is sent so the
                    // detector drops the half-started gesture and children keep the touch; the
                    // copy is recycled because obtain takes it from a shared pool.
                    if (!mDownHandled) {
                        final MotionEvent cancel = MotionEvent.obtain(event);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        mGestureDetector.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    mDownHandled = false;
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    mGestureDetector.onTouchEvent(event);
                    mDownHandled = false;
                    break;
                }
            }

            // Returning true steals the rest of the gesture from the children, and happens only
            // when the down was claimed.
            if (mDownHandled) return true;
        }
        return super.onInterceptTouchEvent(event);
    }
}
