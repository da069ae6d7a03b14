/*
 * Turns a grid into a pull-to-refresh list by shifting its own scroll position, with platform
 * overscroll switched off. Every touch first passes through Helper, whose gesture callbacks add
 * damped pull distance with scrollBy. They may rewrite the event as a DOWN or UP when the pull
 * starts or ends, and they report the pull fraction and a trigger to PullPercentListener. On
 * release, the offset springs back to zero through an OverScroller polled by a posted runnable. A
 * long press sets mScrollable false through the internal long-click wrapper, and onTouchEvent then
 * swallows moves until the gesture ends.
 */
package briretor.chat.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.OverScroller;

import briretor.chat.R;
import briretor.chat.util.MotionEventProcessor;

public class FriendsGridView extends GridView {

    /**
     * Padding read once at construction, so repeated inset callbacks add insets to the original
     * values instead of stacking on earlier ones.
     */
    private final Rect mPaddingBackup;
    private PullPercentListener mPullPercentListener;
    private final Helper mHelper;
    /**
     * False from a long press until the next DOWN, UP or CANCEL; while false, moves are swallowed.
     */
    private boolean mScrollable;
    /**
     * The caller's listener; the listener registered with the superclass is always the internal
     * wrapper.
     */
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener;

    public FriendsGridView(final Context context) {
        this(context, null);
    }

    public FriendsGridView(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.gridViewStyle);
    }

    public FriendsGridView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        ViewCompat.setOverScrollMode(this, ViewCompat.OVER_SCROLL_NEVER);
        mHelper = new Helper(this, getContext(), attrs, defStyle);

        mPaddingBackup = new Rect();
        mPaddingBackup.left = getPaddingLeft();
        mPaddingBackup.top = getPaddingTop();
        mPaddingBackup.bottom = getPaddingBottom();
        mPaddingBackup.right = getPaddingRight();

        // Installed through super because the public setter is overridden to only store the
        // caller's listener.
        super.setOnItemLongClickListener(new InternalOnItemLongClickListener(this));
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setScrollable(true);
                break;
            case MotionEvent.ACTION_UP:
                if (!isScrollable()) {
                    // After a long press the release is passed on as a cancel, so the grid treats
                    // the gesture as aborted rather than as a finished tap.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                }
                setScrollable(true);
                break;
            // Consuming moves here keeps the grid from scrolling while a long-pressed item is
            // held.
            case MotionEvent.ACTION_MOVE: if (!isScrollable()) return true;
                break;
            case MotionEvent.ACTION_CANCEL:
                setScrollable(true);
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
    }

    @Override
    public void setFriction(float friction) {
        super.setFriction(friction);
        // Keeps the spring-back scroller's friction in step with the grid's fling friction.
        mHelper.setFriction(friction);
    }

    private boolean isScrollable() {
        return mScrollable;
    }

    private void setScrollable(boolean scrollable) {
        mScrollable = scrollable;
    }

    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        mOnItemLongClickListener = onItemLongClickListener;
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        final Rect backup = mPaddingBackup;
        // Top padding keeps its original value while left, right and bottom add the insets; for
        // example, a 48px bottom inset on 16px padding gives 64px.
        setPadding(insets.left + backup.left, backup.top,
                insets.right + backup.right, insets.bottom + backup.bottom);
        // Returning false leaves the insets unconsumed, so the framework goes on offering them to
        // other views.
        return false;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Every scroll change, spring-back steps included, is reported as a pull fraction.
        mHelper.dispatchOnScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean canScrollVertically(final int direction) {
        final int offset = computeVerticalScrollOffset(direction);
        final int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
        // A range of 0 means everything fits, so neither direction can scroll.
        if (range == 0) return false;
        if (direction < 0) {
            // Scrolling up needs content above the top; scrolling down stops one unit before the
            // end, and a direction of 0 is checked as downward.
            return offset > 0;
        } else {
            return offset < range - 1;
        }
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Let overscroll ignored
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        // The helper sees each event first and may hand back a rewritten copy, which is what the
        // grid then handles.
        return super.dispatchTouchEvent(mHelper.processOnTouchEvent(event));
    }

    /**
     * Estimates the scroll position at 100 units per row, shifted by the first child's adjusted
     * top and any pull offset, never below 0. Example: 10 items in 3 columns give 4 rows; with
     * first visible position 3, no stacking from bottom, an adjusted top of -50, a height of 200
     * and no pull, the row is 1 and the result is 100 + 25 = 125.
     */
    protected int computeVerticalScrollOffset(final int direction) {

        int result = 0;

        final int firstPosition = getFirstVisiblePosition();
        final int count = getCount();

        if (firstPosition >= 0 && getChildCount() > 0) {
            // Approximate the scroll position based on the top child and the scroll direction
            final View view = getChildAt(0);
            // The padding on the side being scrolled toward is folded into the child's top, so the
            // estimate depends on direction.
            final int top = view.getTop() + (direction > 0 ? getListPaddingBottom() : -getListPaddingTop());
            final int height = view.getHeight();

            if (height > 0) {
                final int columnsCount = getNumColumns();
                final int rowsCount = (count + columnsCount - 1) / columnsCount;
                // When stacked from bottom, the empty cells of the last row are counted before the
                // first item so row numbers line up; 10 items in 3 columns add 2.
                final int stackFromBottomOffset = (isStackFromBottom() ? rowsCount * columnsCount - count : 0);
                final int firstRow = (firstPosition + stackFromBottomOffset) / columnsCount;

                // Approximate the scroll position based on the top child and the scroll direction
                result = Math.max(100 * firstRow - top * 100 / height + (int) (getScrollY() / (float)getHeight() * rowsCount * 100), 0);
            }
        }
        return result;
    }

    public PullPercentListener getPullPercentListener() {
        return mPullPercentListener;
    }

    public void setPullPercentListener(PullPercentListener pullPercentListener) {
        mPullPercentListener = pullPercentListener;
    }

    private void dispatchPullPercentChange(float percent) {
        if (mPullPercentListener != null) {
            mPullPercentListener.onPullPercentChange(percent);
        }
    }

    private void dispatchTriggered() {
        if (mPullPercentListener != null) {
            mPullPercentListener.onPullTriggered();
        }
    }

    public static final class Helper implements MotionEventProcessor.OnGestureEventListener {

        private final FriendsGridView mView;

        private final MotionEventProcessor mEventProcessor;
        private final OverScroller mScroller;
        /**
         * Pull distance in pixels at which a release triggers a refresh and the pull fraction
         * reaches 1.
         */
        private final float mMaxOverScrollDistance;

        /**
         * scrollY seen at the previous onScroll, compared with the current one to detect entering
         * or leaving the zero offset; reset to 0 on up.
         */
        private int mPreviousScrollY;
        /**
         * While true, touch moves add no pull distance.
         */
        private boolean mIsRefreshing;
        private View mIndicatorView;

        public Helper(FriendsGridView view, Context context, AttributeSet attrs, int defStyle) {
            mView = view;
            final Resources res = context.getResources();
            mMaxOverScrollDistance = res.getDimensionPixelSize(R.dimen.element_size_default);
            mEventProcessor = new MotionEventProcessor(context, this);
            mScroller = new OverScroller(context);
        }

        public void dispatchOnScrollChanged(int l, int t, int oldl, int oldt) {
            final int scrollY = mView.getScrollY();
            dispatchPulled(scrollY);
        }

        public void dispatchPulled(int scrollY) {
            // Example: with a 100px threshold, a scrollY of -50 reports 0.5.
            float pullStep = Math.abs(scrollY) / mMaxOverScrollDistance;
            mView.dispatchPullPercentChange(pullStep);
        }

        public void dispatchRefreshStart(int triggerScrollY) {
            mView.dispatchTriggered();
        }

        @Override
        public MotionEvent onDown(MotionEvent event) {
            return event;
        }

        @Override
        public MotionEvent onScroll(MotionEvent event, float distanceX, float distanceY) {
            final int deltaY = Math.round(distanceY);
            final int scrollY = mView.getScrollY();
            // The sign of deltaY picks the direction, so this asks whether the grid can still
            // scroll the way the finger drags.
            final boolean canScrollTouch = mView.canScrollVertically(deltaY);
            // True when a pull is showing but the grid can scroll in the offset's direction, so
            // the offset should snap back.
            final boolean canScrollFromY = scrollY != 0 && mView.canScrollVertically(scrollY);

            final MotionEvent actualEvent;

            // Returning to zero while the grid can scroll restarts the gesture as a DOWN so the
            // grid begins its own scrolling from this point; obtain makes a copy, so the incoming
            // event is left as it was.
            if (scrollY == 0 && mPreviousScrollY != 0 && canScrollTouch) {
                // Enter touch region
                actualEvent = MotionEvent.obtain(event);
                actualEvent.setAction(MotionEvent.ACTION_DOWN);
            } else if (scrollY != 0 && mPreviousScrollY == 0) {
                // Leave touch region
                actualEvent = MotionEvent.obtain(event);
                actualEvent.setAction(MotionEvent.ACTION_UP);
            } else {
                actualEvent = event;
            }
            // Recorded before the early return so the next call compares against this position.
            mPreviousScrollY = scrollY;

            // No pull is added while the list can scroll by itself, or past the threshold once it
            // is reached; dragging back still shrinks the pull.
            if ((canScrollTouch && scrollY == 0) || (Math.abs(scrollY) >= mMaxOverScrollDistance && deltaY < 0)) return actualEvent;

            if (canScrollFromY) {
                mView.scrollTo(0, 0);
            } else {
                mView.scrollBy(0, computeDeltaY(deltaY, scrollY, true));
            }
            return actualEvent;
        }

        @Override
        public MotionEvent onUp(MotionEvent event) {
            // Uses the last offset seen during the drag; abs lets either direction reach the
            // threshold.
            if (Math.abs(mPreviousScrollY) >= mMaxOverScrollDistance) {
                dispatchRefreshStart(mPreviousScrollY);
            }
            mPreviousScrollY = 0;
            return event;
        }

        public MotionEvent processOnTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // A new touch stops any running spring-back; the pending runnable then finds
                    // the scroller finished and snaps to 0.
                    mScroller.abortAnimation();
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    // Spring-back starts before the processor handles the release, but its
                    // runnable runs only after 16 ms, and onUp reads mPreviousScrollY, so the
                    // drag's last offset still decides the trigger.
                    cancelPullToRefresh();
                    break;
                }
            }
            return mEventProcessor.onTouchEvent(event);
        }

        public void setFriction(float friction) {
            mScroller.setFriction(friction);
        }

        private void cancelPullToRefresh() {
            final int scrollY = mView.getScrollY();
            // Without an offset there is nothing to animate, so no runnable is posted.
            if (scrollY == 0) return;
            // All bounds are 0, so the animation always heads to scrollY 0.
            mScroller.springBack(0, scrollY, 0, 0, 0, 0);
            mView.postDelayed(new SpringBackRunnable(this), 16);
        }

        private void cancelTouchEvent() {
            final long now = SystemClock.uptimeMillis();
            MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
            mView.dispatchTouchEvent(event);
        }

        /**
         * Damps touch movement harder the further it is pulled: the divisor is 1.5 plus twice the
         * pull fraction, rounded. Example with a 100px threshold: from 0, a drag of -10 becomes
         * round(-6.67) = -7; at -60 the fraction 0.6 gives 1.5 + 1 = 2.5, and -10 becomes -4.
         * Non-touch deltas pass through unchanged.
         */
        private int computeDeltaY(final int deltaY, final int overScrollY, final boolean touchEvent) {
            if (touchEvent && mIsRefreshing) return 0;
            // Positive deltas are dropped while the offset is zero or positive, so touch cannot
            // build up a positive offset.
            if (touchEvent && overScrollY >= 0 && deltaY > 0) return 0;
            final int newDeltaY;
            float absOverScrollY = Math.abs(overScrollY);
            float step = absOverScrollY / mMaxOverScrollDistance;
            float flickMax = 1.5F, flick = Math.max(1, flickMax) + Math.round(step * Math.max(0, 2));
            if (touchEvent) {
                newDeltaY = Math.round(deltaY / flick);
            } else {
                newDeltaY = deltaY;
            }
            return newDeltaY;
        }


        private static class SpringBackRunnable implements Runnable {

            private final Helper mHelper;
            private final View mView;
            private final OverScroller mScroller;

            SpringBackRunnable(final Helper helper) {
                mHelper = helper;
                mView = helper.mView;
                mScroller = helper.mScroller;
            }

            @Override
            public void run() {
                // Moves one step along the spring and reposts itself until the scroller finishes,
                // then pins scrollY at exactly 0.
                if (mScroller.computeScrollOffset()) {
                    final int newY = mScroller.getCurrY();
                    mView.scrollTo(mView.getScrollX(), newY);
                    mView.postDelayed(this, 16);
                } else {
                    mView.scrollTo(mView.getScrollX(), 0);
                }
            }
        }

    }

    private static class InternalOnItemLongClickListener implements OnItemLongClickListener {

        private final FriendsGridView mView;

        InternalOnItemLongClickListener(FriendsGridView view) {
            mView = view;
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Blocks further moves for the rest of this gesture before the caller's listener runs.
            mView.setScrollable(false);
            final OnItemLongClickListener listener = mView.mOnItemLongClickListener;
            // With no caller listener, the long click is reported as not consumed.
            return listener != null && listener.onItemLongClick(parent, view, position, id);
        }
    }

    public interface PullPercentListener {
        void onPullPercentChange(float percent);

        void onPullTriggered();
    }
}
