/*
 * Hosts a single child view that slides horizontally between an open position at x = 0 and a
 * closed position one child-width to the right. The child moves either by touch drags or by open,
 * close and toggle. A ViewDragHelper moves the child, and its callback stores each new position in
 * mViewPosition and requests layout; onLayout then places the child there and reports the open
 * fraction to the listener. mOpened sets the resting position only on the first layout or after a
 * bounds change, and at that point any dragged position is discarded. Most methods do nothing, or
 * return 0, unless exactly one child is present.
 */
package briretor.chat.view;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class MessagePane extends ViewGroup {
	/**
	 * Left and top at which the child is laid out; written by drags and by the first layout, and
	 * read by onLayout and getOpenOffset.
	 */
	private final Point mViewPosition = new Point();
	private final ViewDragHelper mDragHelper;

	private boolean mOpened;
	private MessagePaneListener mListener;
	private boolean mLayoutInitialized;

	public MessagePane(final Context context) {
		this(context, null);
	}

	public MessagePane(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MessagePane(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		mDragHelper = ViewDragHelper.create(this, 1.0f, new DragCallback(this));
	}

	@Override
	public void computeScroll() {
		// continueSettling advances a running slide by one frame, and reposting the invalidation
		// keeps computeScroll firing until the slide ends.
		if (mDragHelper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	@Override
	protected void onFinishInflate() {

	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (getChildCount() != 1) return;
		final View child = getChildAt(0);
		// The child gets the pane's own measure specs, so its measured width becomes the closed
		// offset used by onLayout and getOpenOffset.
		measureChild(child, widthMeasureSpec, heightMeasureSpec);
	}

	public void setMessagePaneListener(final MessagePaneListener listener) {
		mListener = listener;
	}

	public void open() {
		setOpen(true);
	}

	public void toggle() {
		setOpen(!mOpened);
	}

	private void setOpen(final boolean open) {
		// Recorded before the child check, so a later first layout still places the child by it.
		mOpened = open;
		if (getChildCount() != 1) return;
		final View child = getChildAt(0);
		// Stopping any drag in progress first lets the helper start a fresh slide.
		mDragHelper.cancel();
		if (mDragHelper.smoothSlideViewTo(child, open ? 0 : getWidth(), 0)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	public void close() {
		setOpen(false);
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		if (getChildCount() != 1) return;
		final View child = getChildAt(0);

		final int childWidth = child.getMeasuredWidth();
		final int childHeight = child.getMeasuredHeight();
		// Child view is not initialized, or the pane has new bounds (a resize): set position by
		// the current open state
		if (!mLayoutInitialized || changed) {
			mViewPosition.x = mOpened ? 0 : childWidth;
			mLayoutInitialized = true;
		}
		final int childLeft = mViewPosition.x;
		final int childTop = mViewPosition.y;
		// The offset is the fraction of the child shown: with childWidth 400 and childLeft 100 it
		// is (400 - 100) / 400 = 0.75, 1 when open and 0 when closed. The width check avoids
		// dividing by zero before measurement.
		if (mListener != null && getChildCount() == 1 && childWidth != 0) {
			mListener.onMessageOpenOffsetChanged((float) (childWidth - childLeft) / childWidth);
		}
		child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
	}

	/**
	 * The drag position is kept and applied in onLayout, so a later layout pass in the same bounds
	 * does not snap the child back.
	 */
	private void repositionView(final int left, final int top) {
		mViewPosition.set(left, top);
		requestLayout();
	}

	public void setContentVisible(final boolean visible) {
		if (getChildCount() != 1) return;
		getChildAt(0).setVisibility(visible ? VISIBLE : GONE);
	}

	public boolean isOpened() {
		return mOpened;
	}

	public float getOpenOffset() {
		if (getChildCount() != 1) return 0;
		final View child = getChildAt(0);
		final int childWidth = child.getMeasuredWidth();
		final int childLeft = mViewPosition.x;
		return childWidth != 0 ? (float) (childWidth - childLeft) / childWidth : 0;
	}

	public static interface MessagePaneListener {
		public void onMessageOpenOffsetChanged(float offset);
	}

	private static class DragCallback extends ViewDragHelper.Callback {
		private final MessagePane mPane;

		public DragCallback(final MessagePane pane) {
			mPane = pane;
		}

		@Override
		public void onViewPositionChanged(final View changedView, final int left, final int top, final int dx, final int dy) {
			super.onViewPositionChanged(changedView, left, top, dx, dy);
			mPane.repositionView(left, top);
		}

		@Override
		public int getViewHorizontalDragRange(final View child) {
			// A nonzero range lets the helper treat horizontal movement as a drag of the child.
			return mPane.getWidth();
		}

		@Override
		public boolean tryCaptureView(final View child, final int pointerId) {
			return child == mPane.getChildAt(0);
		}

		@Override
		public int clampViewPositionHorizontal(final View child, final int left, final int dx) {
			// Keeps left between 0 and the child's width: with width 400, left -20 gives 0 and 450
			// gives 400, so the child can't pass the open or closed stops.
			return Math.max(0, Math.min(child.getWidth(), left));
		}
	}
}
