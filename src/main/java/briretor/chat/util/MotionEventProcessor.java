package briretor.chat.util;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Turns a raw touch stream into down, scroll and up callbacks. The listener may hand back another
 * event in place of the one it was given, and that event is what onTouchEvent returns.
 */
public class MotionEventProcessor {

    private final OnGestureEventListener mListener;

    private float mLastX, mLastY;

    public MotionEventProcessor(final Context context, final OnGestureEventListener listener) {
        mListener = listener;
    }

    public MotionEvent onTouchEvent(final MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mLastX = event.getX();
                mLastY = event.getY();
                return mListener.onDown(event);
            }
            case MotionEvent.ACTION_MOVE: {
                // As in GestureDetector, the distance is the previous position minus the current
                // one: a finger moving down by 10 px gives -10.
                final float x = event.getX(), y = event.getY();
                final float distanceX = mLastX - x, distanceY = mLastY - y;
                mLastX = x;
                mLastY = y;
                return mListener.onScroll(event, distanceX, distanceY);
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // A cancelled gesture ends the same way as a lifted finger.
                return mListener.onUp(event);
            }
        }
        return event;
    }

    public interface OnGestureEventListener {
        MotionEvent onDown(MotionEvent event);

        MotionEvent onScroll(MotionEvent event, float distanceX, float distanceY);

        MotionEvent onUp(MotionEvent event);
    }
}
