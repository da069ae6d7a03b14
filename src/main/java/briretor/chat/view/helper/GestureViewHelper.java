/*
 * setOnGestureListener builds a new GestureDetector for each listener, and onTouchEvent passes
 * each event to it first and then, on a lift or cancel, calls the listener's extra interface if it
 * has one. Until a listener is set, or after it is set to null, touches are ignored and reported
 * unhandled.
 */
package briretor.chat.view.helper;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Feeds touches to a GestureDetector, and also tells a listener that implements OnUpListener or
 * OnCancelListener when the gesture is lifted or cancelled, which GestureDetector does not report.
 */
public class GestureViewHelper {

    private final Context mContext;
    private GestureDetector.OnGestureListener mListener;
    private GestureDetector mDetector;

    public GestureViewHelper(Context context) {
        mContext = context;
    }

    public void setOnGestureListener(GestureDetector.OnGestureListener listener) {
        mListener = listener;
        mDetector = listener != null ? new GestureDetector(mContext, listener) : null;
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (mDetector == null) return false;
        // The detector sees the event before onUp or onCancel, so its own callbacks for this
        // event, such as a single tap up, come first.
        final boolean handled = mDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP: {
                if (mListener instanceof OnUpListener) {
                    ((OnUpListener) mListener).onUp(event);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (mListener instanceof OnCancelListener) {
                    ((OnCancelListener) mListener).onCancel(event);
                }
                break;
            }
        }
        // Only the detector's answer is returned; onUp and onCancel do not change it.
        return handled;
    }

    public interface OnUpListener {
        void onUp(MotionEvent event);
    }

    public interface OnCancelListener {
        void onCancel(MotionEvent event);
    }
}
