/*
 * Lays out one main child with action views pinned to its left and right edges, and lets the user
 * drag the main child sideways to reveal them. A ViewDragHelper captures only the child whose
 * layout gravity is NO_GRAVITY. Each position change shifts the side views by the same dx, so all
 * three move as one strip. On release the strip settles closed (0), open to the left (the LEFT
 * child's width) or open to the right (minus the RIGHT child's width), and computeScroll keeps
 * that animation running. A tap that stays within touch slop is passed to an enclosing AdapterView
 * as an item click.
 */
package briretor.chat.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;

import briretor.chat.R;
import briretor.chat.util.MathUtils;

public class SwipeActionItemView extends ViewGroup {

    /**
     * Drives both the drag and the settle of the main child. Its callback reads child widths
     * through getMinPosition and getMaxPosition on every call, so the limits follow the current
     * layout.
     */
    private final ViewDragHelper mHelper;
    /**
     * X of the last ACTION_DOWN, compared with the ACTION_UP X to tell a tap from a drag.
     */
    private float mDownX;

    public SwipeActionItemView(final Context context) {
        this(context, null);
    }

    public SwipeActionItemView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeActionItemView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClipChildren(false);
        // Children never take focus, so focus and clicks land on the row itself.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        mHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public void onViewPositionChanged(final View changedView, final int left, final int top, final int dx, final int dy) {
                super.onViewPositionChanged(changedView, left, top, dx, dy);
                final View leftView = findViewByGravity(Gravity.LEFT);
                if (leftView != null) {
                    // Moving the side views by the same dx keeps them flush against the main
                    // child's edges during both drag and settle.
                    leftView.offsetLeftAndRight(dx);
                }
                final View rightView = findViewByGravity(Gravity.RIGHT);
                if (rightView != null) {
                    rightView.offsetLeftAndRight(dx);
                }
            }

            @Override
            public void onViewReleased(final View releasedChild, final float xvel, final float yvel) {
                final int left = releasedChild.getLeft();
                // Horizontal velocity picks the direction. A rightward fling from left of 0 closes
                // the row; from 0 or beyond it opens the left actions. A leftward fling mirrors
                // this.
                if (xvel > 0) {
                    mHelper.settleCapturedViewAt(left < 0 ? 0 : getMaxPosition(), 0);
                } else if (xvel < 0) {
                    mHelper.settleCapturedViewAt(left > 0 ? 0 : getMinPosition(), 0);
                } else {
                    // With no velocity, the nearer half wins. Example: a RIGHT child 200 wide
                    // gives min -200. Releasing at -120, below -100, settles at -200, while
                    // releasing at -80 settles back at 0.
                    if (left < getMinPosition() / 2) {
                        mHelper.settleCapturedViewAt(getMinPosition(), 0);
                    } else if (left > getMaxPosition() / 2) {
                        mHelper.settleCapturedViewAt(getMaxPosition(), 0);
                    } else {
                        mHelper.settleCapturedViewAt(0, 0);
                    }
                }
                // Starts the frame loop in which computeScroll advances the settle.
                ViewCompat.postInvalidateOnAnimation(SwipeActionItemView.this);
            }

            @Override
            public int getViewHorizontalDragRange(final View child) {
                // Total travel from fully open right to fully open left; it is 0 when there are no
                // side views.
                return getMaxPosition() - getMinPosition();
            }

            @Override
            public boolean tryCaptureView(final View child, final int pointerId) {
                final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                // Only the main child can be grabbed; the side views follow it through
                // onViewPositionChanged.
                return lp.gravity == Gravity.NO_GRAVITY;
            }

            @Override
            public int clampViewPositionHorizontal(final View child, int left, final int dx) {
                // Keeps the main child between min and max, so it cannot be pulled past the side
                // views' widths.
                return MathUtils.clamp(left, getMinPosition(), getMaxPosition());
            }
        });
    }

    public void close() {
        // Slides the main child back to 0, and the side views follow through
        // onViewPositionChanged. A child with NO_GRAVITY must exist.
        final View mainView = findViewByGravity(Gravity.NO_GRAVITY);
        mHelper.smoothSlideViewTo(mainView, 0, 0);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Returns the first child whose gravity equals the argument exactly, or null. A combined value
     * such as LEFT|CENTER_VERTICAL matches neither LEFT nor RIGHT.
     */
    public View findViewByGravity(final int gravity) {
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.gravity == gravity) return child;
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        // Once the helper detects a drag, the parent is told not to intercept, so a scrolling list
        // cannot take over the rest of the gesture.
        if (mHelper.shouldInterceptTouchEvent(ev)) {
            final ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }
        return false;
    }

    @Override
    protected int getChildDrawingOrder(final int childCount, final int i) {
        return super.getChildDrawingOrder(childCount, i);
    }

    @Override
    protected boolean checkLayoutParams(final ViewGroup.LayoutParams layoutParams) {
        return layoutParams instanceof LayoutParams;
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        // Requires a child with NO_GRAVITY. Its current left is kept, so an open row stays open
        // across a relayout.
        final View mainChild = findViewByGravity(Gravity.NO_GRAVITY);
        final int mainLeft = mainChild.getLeft();
        //noinspection ResourceType
        final int mainLeftClamped = MathUtils.clamp(mainLeft, getMeasuredWidthByGravity(Gravity.LEFT), -getMeasuredWidthByGravity(Gravity.RIGHT));
        mainChild.layout(mainLeftClamped, 0, mainLeftClamped + mainChild.getMeasuredWidth(), mainChild.getMeasuredHeight());

        // Action views sit directly beside the main child
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.gravity == Gravity.LEFT) {
                final int mainViewL = mainChild.getLeft();
                // The left view ends where the main child begins, so when the row is closed (main
                // at 0) it lies just past the left edge.
                child.layout(mainViewL - child.getMeasuredWidth(), 0, mainViewL, child.getMeasuredHeight());
            } else if (lp.gravity == Gravity.RIGHT) {
                final int mainViewR = mainChild.getRight();
                child.layout(mainViewR, 0, mainViewR + child.getMeasuredWidth(), child.getMeasuredHeight());
            }
        }
    }

    @Override
    public LayoutParams generateLayoutParams(final AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(final ViewGroup.LayoutParams layoutParams) {
        return new LayoutParams((LayoutParams) layoutParams);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // A child added without params fills both dimensions and has NO_GRAVITY, so it acts as the
        // main child.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public boolean onTouchEvent(@NonNull final MotionEvent event) {
        // Every event goes to the helper first, so it can track a drag starting from the down.
        mHelper.processTouchEvent(event);
        // Consuming the down keeps a list holding this row from seeing the tap, so a tap without
        // a drag is passed on to it as an item click.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && getParent() instanceof AdapterView
                && Math.abs(event.getX() - mDownX) < mHelper.getTouchSlop()) {
            final AdapterView<?> list = (AdapterView<?>) getParent();
            final int position = list.getPositionForView(this);
            list.performItemClick(this, position, list.getItemIdAtPosition(position));
        }
        // Always consumed, so the rest of the gesture stays with this view after the down.
        return true;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // True while a settle is still moving, so the next frame is requested until the child
        // reaches its target.
        if (mHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Each child is measured against this view's own specs, so side views can be as wide as
        // the row; this view's size comes from super.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The open-to-left position is the LEFT child's laid-out width, or 0 when there is none.
     */
    private int getMaxPosition() {
        final View childLeft = findViewByGravity(Gravity.LEFT);
        if (childLeft != null) return childLeft.getWidth();
        return 0;
    }

    /**
     * Uses the measured width because onLayout needs it before the side children have a laid-out
     * width.
     */
    private int getMeasuredWidthByGravity(final int gravity) {
        final View child = findViewByGravity(gravity);
        if (child != null) return child.getMeasuredWidth();
        return 0;
    }

    /**
     * The open-to-right position is negative: minus the RIGHT child's width, or 0 when there is
     * none.
     */
    private int getMinPosition() {
        final View childRight = findViewByGravity(Gravity.RIGHT);
        if (childRight != null) return -childRight.getWidth();
        return 0;
    }

    /**
     * Adds a gravity value, read from android:layout_gravity, that marks a child as the main view
     * (NO_GRAVITY) or as a LEFT or RIGHT action.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {


        public int gravity = Gravity.NO_GRAVITY;

        public LayoutParams(final int width, final int height) {
            super(width, height);
        }

        public LayoutParams(final Context context, final AttributeSet attrs) {
            super(context, attrs);
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeActionItemView_layout);
            // When the attribute is absent the value is NO_GRAVITY, so an unmarked XML child
            // becomes the main child.
            gravity = a.getInt(R.styleable.SwipeActionItemView_layout_android_layout_gravity, Gravity.NO_GRAVITY);
            a.recycle();
        }

        public LayoutParams(final LayoutParams source) {
            super(source);
        }
    }
}
