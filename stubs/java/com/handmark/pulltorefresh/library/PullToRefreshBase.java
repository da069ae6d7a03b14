/*
 * Stand-in for Android-PullToRefresh (served only as a 2.1.1 source bundle with another
 * LoadingLayout API): only the members this app calls.
 */
package com.handmark.pulltorefresh.library;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.internal.LoadingLayout;

/**
 * Lays out [start layout | refreshable view | end layout] and hides both loading layouts behind
 * negative padding. Dragging away from an end that is ready scrolls this view at half the finger's
 * speed, up to half its size; a pull farther than the layout's content size arms the refresh,
 * which fires on release if a listener is set. The direction comes from
 * getPullToRefreshScrollDirection().
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    private static final float FRICTION = 2.0f;
    private static final long SMOOTH_SCROLL_DURATION = 200L;

    private final T mRefreshableView;
    private final LoadingLayout mHeaderLayout, mFooterLayout;
    private final boolean mHorizontal;
    private final int mTouchSlop;
    private Mode mMode = Mode.PULL_FROM_START;
    private Mode mCurrentMode = Mode.PULL_FROM_START;
    private State mState = State.RESET;
    private boolean mIsBeingDragged;
    private float mInitialMotion, mLastMotion, mLastMotionOpposite;
    private int mMaximumPullScroll;
    private ObjectAnimator mScrollAnimator;
    private OnRefreshListener<T> mOnRefreshListener;

    public PullToRefreshBase(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mHorizontal = getPullToRefreshScrollDirection() == Orientation.HORIZONTAL;
        setOrientation(mHorizontal ? HORIZONTAL : VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // No XML attributes are read here, since the attribute list is empty, so attributes set on
        // this view in a layout (the pull mode among them) have no effect and the mode stays
        // PULL_FROM_START until setMode. The library reads its own attribute set in the
        // constructor and takes the mode from it.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[0]);
        mHeaderLayout = createLoadingLayout(context, Mode.PULL_FROM_START, a);
        mFooterLayout = createLoadingLayout(context, Mode.PULL_FROM_END, a);
        a.recycle();
        mRefreshableView = createRefreshableView(context, attrs);
        final int along = mHorizontal ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;
        final int across = mHorizontal ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT;
        addView(mHeaderLayout, new LayoutParams(along, across));
        // The refreshable view goes straight into this layout as its middle child. The library
        // first puts it inside a FrameLayout wrapper.
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mFooterLayout, new LayoutParams(along, across));
        updateUIForMode();
    }

    public abstract Orientation getPullToRefreshScrollDirection();

    protected abstract LoadingLayout createLoadingLayout(Context context, Mode mode, TypedArray attrs);

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public void setMode(final Mode mode) {
        mMode = mode;
        updateUIForMode();
    }

    /**
     * The end the current or last pull came from.
     */
    public Mode getCurrentMode() {
        return mCurrentMode;
    }

    public void setOnRefreshListener(final OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public boolean isRefreshing() {
        return mState == State.REFRESHING;
    }

    public void onRefreshComplete() {
        if (isRefreshing()) {
            setState(State.RESET);
        }
    }

    protected final int getHeaderSize() {
        return mHeaderLayout.getContentSize();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mMaximumPullScroll = Math.round((mHorizontal ? w : h) / FRICTION);
        final LayoutParams lp = (LayoutParams) mRefreshableView.getLayoutParams();
        if (mHorizontal) {
            mHeaderLayout.setWidth(mMaximumPullScroll);
            mFooterLayout.setWidth(mMaximumPullScroll);
            setPadding(-mMaximumPullScroll, 0, -mMaximumPullScroll, 0);
            lp.width = w;
        } else {
            mHeaderLayout.setHeight(mMaximumPullScroll);
            mFooterLayout.setHeight(mMaximumPullScroll);
            setPadding(0, -mMaximumPullScroll, 0, -mMaximumPullScroll);
            lp.height = h;
        }
        // The new sizes take effect in a layout pass after this one.
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    @Override
    public final boolean onInterceptTouchEvent(final MotionEvent event) {
        if (mMode == Mode.DISABLED) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mInitialMotion = mLastMotion = mHorizontal ? event.getX() : event.getY();
                mLastMotionOpposite = mHorizontal ? event.getY() : event.getX();
                mIsBeingDragged = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // While refreshing the pull layout keeps every touch from the refreshable view.
                if (isRefreshing()) return true;
                startDragIfReady(event);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                mIsBeingDragged = false;
                break;
            }
        }
        return mIsBeingDragged;
    }

    @Override
    public final boolean onTouchEvent(final MotionEvent event) {
        if (mMode == Mode.DISABLED) return false;
        if (isRefreshing()) return true;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mInitialMotion = mLastMotion = mHorizontal ? event.getX() : event.getY();
                mLastMotionOpposite = mHorizontal ? event.getY() : event.getX();
                return isReadyForPullStart() || isReadyForPullEnd();
            }
            case MotionEvent.ACTION_MOVE: {
                if (!mIsBeingDragged) {
                    startDragIfReady(event);
                } else {
                    mLastMotion = mHorizontal ? event.getX() : event.getY();
                    pullEvent();
                }
                return mIsBeingDragged;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (!mIsBeingDragged) return false;
                mIsBeingDragged = false;
                if (mState == State.RELEASE_TO_REFRESH && mOnRefreshListener != null) {
                    setState(State.REFRESHING);
                } else {
                    setState(State.RESET);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * A drag past the touch slop, mostly along the pull direction, starts a pull: toward the end
     * from the start layout's side, or back toward the start from the end layout's side.
     */
    private void startDragIfReady(final MotionEvent event) {
        final float pos = mHorizontal ? event.getX() : event.getY();
        final float opposite = mHorizontal ? event.getY() : event.getX();
        final float diff = pos - mLastMotion;
        if (Math.abs(diff) <= mTouchSlop || Math.abs(diff) <= Math.abs(opposite - mLastMotionOpposite)) return;
        if (mMode.permitsPullFromStart() && diff >= 1f && isReadyForPullStart()) {
            mCurrentMode = Mode.PULL_FROM_START;
        } else if (mMode.permitsPullFromEnd() && diff <= -1f && isReadyForPullEnd()) {
            mCurrentMode = Mode.PULL_FROM_END;
        } else {
            return;
        }
        mLastMotion = pos;
        mLastMotionOpposite = opposite;
        mIsBeingDragged = true;
    }

    private void pullEvent() {
        final boolean fromEnd = mCurrentMode == Mode.PULL_FROM_END;
        final LoadingLayout layout = fromEnd ? mFooterLayout : mHeaderLayout;
        final int itemDimension = layout.getContentSize();
        final float delta = mInitialMotion - mLastMotion;
        final int value = Math.round((fromEnd ? Math.max(delta, 0) : Math.min(delta, 0)) / FRICTION);
        final int scroll = Math.max(-mMaximumPullScroll, Math.min(mMaximumPullScroll, value));
        if (mHorizontal) {
            scrollTo(scroll, 0);
        } else {
            scrollTo(0, scroll);
        }
        if (value == 0 || isRefreshing()) return;
        layout.onPull(Math.abs(value) / (float) itemDimension);
        if (mState != State.PULL_TO_REFRESH && itemDimension >= Math.abs(value)) {
            setState(State.PULL_TO_REFRESH);
        } else if (mState == State.PULL_TO_REFRESH && itemDimension < Math.abs(value)) {
            setState(State.RELEASE_TO_REFRESH);
        }
    }

    private void setState(final State state) {
        mState = state;
        final LoadingLayout layout = mCurrentMode == Mode.PULL_FROM_END ? mFooterLayout : mHeaderLayout;
        switch (state) {
            case RESET: {
                mIsBeingDragged = false;
                mHeaderLayout.reset();
                mFooterLayout.reset();
                smoothScrollTo(0);
                break;
            }
            case PULL_TO_REFRESH: {
                layout.pullToRefresh();
                break;
            }
            case RELEASE_TO_REFRESH: {
                layout.releaseToRefresh();
                break;
            }
            case REFRESHING: {
                layout.refreshing();
                // The layout stays shown at its content size until onRefreshComplete.
                smoothScrollTo(mCurrentMode == Mode.PULL_FROM_END ? mFooterLayout.getContentSize() : -getHeaderSize());
                // The listener runs at once, while the scroll animation is only starting. In the
                // library it runs only after the smooth scroll to the shown loading layout has
                // finished.
                mOnRefreshListener.onRefresh(this);
                break;
            }
        }
    }

    private void smoothScrollTo(final int value) {
        if (mScrollAnimator != null) {
            mScrollAnimator.cancel();
        }
        mScrollAnimator = ObjectAnimator.ofInt(this, mHorizontal ? "scrollX" : "scrollY", value);
        mScrollAnimator.setDuration(SMOOTH_SCROLL_DURATION);
        mScrollAnimator.start();
    }

    private void updateUIForMode() {
        if (mMode.permitsPullFromStart()) {
            mHeaderLayout.showInvisibleViews();
        } else {
            mHeaderLayout.hideAllViews();
        }
        if (mMode.permitsPullFromEnd()) {
            mFooterLayout.showInvisibleViews();
        } else {
            mFooterLayout.hideAllViews();
        }
    }

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public enum Orientation {
        VERTICAL, HORIZONTAL
    }

    private enum State {
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }
}
