/*
 * Wraps a horizontally paging view pager in the pull-to-refresh base so that pulling past the
 * first page drags out a header whose circular indicator grows with the pull. The base class asks
 * isReadyForPullStart and isReadyForPullEnd whether a pull may begin, builds one loading layout
 * per mode through createLoadingLayout, and drives that layout through onPull, pullToRefresh,
 * releaseToRefresh and reset. The start-side layout reads the pager's multi-select flag to decide
 * whether to show its confirm mark. It also writes each pull fraction back into the pager, where
 * getPullScale exposes it. Pager calls such as setAdapter and getCurrentItem are forwarded to the
 * inner pager.
 */
package briretor.chat.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;

import briretor.chat.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.internal.LoadingLayout;

public class MainViewPager extends PullToRefreshBase<ExtendedViewPager> {

	/**
	 * Fixed id given to the inner pager; Android saves a view's instance state only when it has an
	 * id, and the value must not clash with other ids in the same hierarchy.
	 */
	private static final int INTERNAL_VIEWPAGER_ID = 0x10000001;
    /**
     * Upper bound for the indicator's scale while the user is still pulling; above it onPull stops
     * resizing, and pullToRefresh animates back to it.
     */
    private static final float SCALE_LIMITED = 0.75f;
	private OnScrollListener mOnScrollListener;
	/**
	 * Read by isReadyForPullEnd and by the start header on release, so it gates both pulling from
	 * the end and showing the confirm mark.
	 */
	private boolean mMultiSelecting;
	/**
	 * Latest pull fraction reported by the start header's onPull; it stays 0 until a pull happens.
	 */
	private float mPullScale;

	public MainViewPager(Context context) {
		this(context, null);
	}

	public MainViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only sets the inner pager's enabled flag; any effect on swiping depends on how the inner
	 * pager reacts to that flag.
	 */
	public void setPagingEnabled(boolean enabled) {
		getRefreshableView().setEnabled(enabled);
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	@Override
	public Orientation getPullToRefreshScrollDirection() {
		// Horizontal, so the start and end pulls come from the side edges rather than the top and
		// bottom.
		return Orientation.HORIZONTAL;
	}

	@Override
	protected LoadingLayout createLoadingLayout(Context context, Mode mode, TypedArray attrs) {
        // Only the start side gets the animated header; the end side gets a layout whose content
        // size is 0 and whose callbacks do nothing.
        if (mode == PullToRefreshBase.Mode.PULL_FROM_START) {
            return new StartMultiSelectLoadingLayout(this);
        } else {
            return new StubLoadingLayout(context);
        }
    }

	@Override
	protected ExtendedViewPager createRefreshableView(Context context, AttributeSet attributeSet) {
		final ExtendedViewPager viewPager = new ExtendedViewPager(context, attributeSet);
		// Overscroll glow is turned off so that pulling at the edge reveals the header instead of
		// the platform edge effect.
		ViewCompat.setOverScrollMode(viewPager, ViewCompat.OVER_SCROLL_NEVER);
		viewPager.setId(INTERNAL_VIEWPAGER_ID);
		return viewPager;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		// Pulling from the end edge depends only on multi-select mode, not on the pager's scroll
		// position.
		return mMultiSelecting;
	}

	@Override
	protected boolean isReadyForPullStart() {
		// True once the pager cannot scroll any further toward the left, i.e. it is at its first
		// page; -1 asks about that direction.
		return !getRefreshableView().canScrollHorizontally(-1);
	}

	public boolean isMultiSelecting() {
		return mMultiSelecting;
	}

	public void setMultiSelecting(boolean multiSelecting) {
		mMultiSelecting = multiSelecting;
	}

	public void setAdapter(PagerAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		getRefreshableView().setOnPageChangeListener(listener);
	}

	public float getPullScale() {
		return mPullScale;
	}

	/**
	 * Private because only the nested start header writes this value, from onPull.
	 */
	private void setPullScale(float pullScale) {
		mPullScale = pullScale;
	}

	public int getIndicatorSize() {
		return getHeaderSize();
	}

	public int getCurrentItem() {
		return getRefreshableView().getCurrentItem();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Reports this view's own scroll, which the pull-to-refresh base changes while revealing a
		// header, not the paging inside the inner pager.
		super.onScrollChanged(l, t, oldl, oldt);
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollChanged(l, t, oldl, oldt);
		}
	}

	public interface OnScrollListener {
		public void onScrollChanged(int l, int t, int oldl, int oldt);
	}

	/**
	 * Start-edge header: a circle indicator whose layout size tracks the pull, plus a confirm mark
	 * shown on release while multi-selecting. Every size is derived from the header content's
	 * width, so all of them are 0 until that content is laid out.
	 */
	@SuppressLint("ViewConstructor")
	private static class StartMultiSelectLoadingLayout extends LoadingLayout {

		private final View mConfirmIndicator;
		private final MainViewPager mPager;
		private final View mHeaderContent;

		/**
		 * Last value passed to onPull; pullToRefresh uses it to skip its animation when the pull
		 * rounds to 0.
		 */
		private float mPullScale;

		public StartMultiSelectLoadingLayout(MainViewPager pager) {
			super(pager.getContext());
			mPager = pager;
			inflate(pager.getContext(), R.layout.pull_to_refresh_header_multi_select_start, this);
			mHeaderContent = findViewById(R.id.header_content);
			mConfirmIndicator = findViewById(R.id.confirm_indicator);
		}

		@Override
		public void setLastUpdatedLabel(CharSequence charSequence) {

		}

		@Override
		public void reset() {
			// Shrinks the indicator from its current scale to 0 over 400 ms, then puts the confirm
			// mark back to unit scale and hides it.
			final View indicator = mHeaderContent.findViewById(R.id.pull_indicator);
            int size = getIndicatorMaxSize();
			final LayoutScaleProperty circleScaleProperty = new LayoutScaleProperty(size, size);
			final ObjectAnimator scaleCircle = ObjectAnimator.ofFloat(indicator, circleScaleProperty,
					getIndicatorScale(), 0);
			scaleCircle.setDuration(400L);
			scaleCircle.start();
			mConfirmIndicator.setScaleX(1);
			mConfirmIndicator.setScaleY(1);
			mConfirmIndicator.setVisibility(GONE);
		}

        /**
         * Largest indicator edge: the content width minus the indicator's horizontal margins, e.g.
         * content 200 px with 16 px margins on each side gives 168.
         */
        public int getIndicatorMaxSize() {
            final View indicator = mHeaderContent.findViewById(R.id.pull_indicator);
            final ViewGroup.LayoutParams lp = indicator.getLayoutParams();
            int size;
            if (lp instanceof MarginLayoutParams) {
                final MarginLayoutParams mlp = (MarginLayoutParams) lp;
                size = getContentSize() - mlp.leftMargin - mlp.rightMargin;
            } else {
                size = getContentSize();
            }
            return size;
        }

		/**
		 * Current width as a fraction of the maximum, e.g. 126 of 168 gives 0.75; a maximum of 0
		 * gives a non-finite result.
		 */
		private float getIndicatorScale() {
			final View indicator = mHeaderContent.findViewById(R.id.pull_indicator);
			return (float) indicator.getWidth() / getIndicatorMaxSize();
		}

		/**
		 * Both size setters change the existing layout params in place and request a layout, so
		 * params must already be attached.
		 */
		@Override
		public final void setHeight(int height) {
			ViewGroup.LayoutParams lp = getLayoutParams();
			lp.height = height;
			requestLayout();
		}

		@Override
		public final void setWidth(int width) {
			ViewGroup.LayoutParams lp = getLayoutParams();
			lp.width = width;
			requestLayout();
		}

		@Override
		protected boolean fitSystemWindows(Rect insets) {
			// Keeps the side and bottom insets as padding but drops the top one; returning false
			// leaves the insets unconsumed.
			setPadding(insets.left, 0, insets.right, insets.bottom);
			return false;
		}

		@Override
		public void releaseToRefresh() {
			// Grows the circle from its current scale to full size while the mark grows from 1 to
			// the inverse of that starting scale, both with a 400 ms bounce; e.g. a start of 0.75
			// makes the mark end near 1.33.
			final View indicator = mHeaderContent.findViewById(R.id.pull_indicator);
            int size = getIndicatorMaxSize();
            float indicatorScale = getIndicatorScale();
            final LayoutScaleProperty circleScaleProperty = new LayoutScaleProperty(size, size);
			final ObjectAnimator scaleCircle = ObjectAnimator.ofFloat(indicator, circleScaleProperty,
					indicatorScale, 1f);
            final float checkMarkScaleTo = 1f / indicatorScale;
            final ObjectAnimator scaleCheckMarkX = ObjectAnimator.ofFloat(mConfirmIndicator,
					SCALE_X, 1, checkMarkScaleTo);
            final ObjectAnimator scaleCheckMarkY = ObjectAnimator.ofFloat(mConfirmIndicator,
					SCALE_Y, 1, checkMarkScaleTo);
			final AnimatorSet scaleCheckMark = new AnimatorSet();
			scaleCheckMark.playTogether(scaleCheckMarkX, scaleCheckMarkY);
			final AnimatorSet scale = new AnimatorSet();
			scale.playTogether(scaleCircle, scaleCheckMark);
			scale.setInterpolator(new BounceInterpolator());
			scale.setDuration(400L);
			scale.start();
			mConfirmIndicator.setScaleX(1f / indicatorScale);
			mConfirmIndicator.setScaleY(1f / indicatorScale);
			// After release the mark is visible only while the pager is in multi-select mode.
			if (mPager.isMultiSelecting()) {
				mConfirmIndicator.setVisibility(VISIBLE);
			} else {
				mConfirmIndicator.setVisibility(GONE);
			}
		}

		@Override
		public void refreshing() {

		}

		@Override
		public void pullToRefresh() {
			// Math.round gives 0 for any pull below 0.5, so returning from a short pull does not
			// animate.
			if (Math.round(mPullScale) <= 0) return;
			final View indicator = mHeaderContent.findViewById(R.id.pull_indicator);
            int size = getIndicatorMaxSize();
            final LayoutScaleProperty circleScaleProperty = new LayoutScaleProperty(size, size);
			// Reverses releaseToRefresh: the circle shrinks back to the 0.75 limit, and the mark
			// scales from the inverse of the current scale down to 1, but the mark is hidden at
			// once.
			final ObjectAnimator scaleCircle = ObjectAnimator.ofFloat(indicator, circleScaleProperty,
                    getIndicatorScale(), SCALE_LIMITED);
            float indicatorScale = getIndicatorScale();
            final float checkMarkScaleFrom = 1f / indicatorScale;
			final ObjectAnimator scaleCheckMarkX = ObjectAnimator.ofFloat(mConfirmIndicator,
					SCALE_X, checkMarkScaleFrom, 1);
			final ObjectAnimator scaleCheckMarkY = ObjectAnimator.ofFloat(mConfirmIndicator,
					SCALE_Y, checkMarkScaleFrom, 1);
			final AnimatorSet scaleCheckMark = new AnimatorSet();
			scaleCheckMark.playTogether(scaleCheckMarkX, scaleCheckMarkY);
			final AnimatorSet scale = new AnimatorSet();
			scale.playTogether(scaleCircle, scaleCheckMark);
			scale.setInterpolator(new BounceInterpolator());
			scale.setDuration(400L);
			scale.start();
			mConfirmIndicator.setVisibility(GONE);
		}

		@Override
		public void setRefreshingLabel(CharSequence charSequence) {

		}

		@Override
		public void setReleaseLabel(CharSequence charSequence) {

		}

		@Override
		public void setPullLabel(CharSequence charSequence) {

		}

		@Override
		public int getContentSize() {
			// Width rather than height because the pull is horizontal.
			return mHeaderContent.getWidth();
		}

		@Override
		public void onPull(float scale) {
			mPullScale = scale;
			mPager.setPullScale(scale);
			// Resizes only while the pull is at most 0.75, e.g. max 168 and scale 0.5 give an 84
			// px square, and scale 0 hits the 1 px floor. The negated test also lets a NaN scale
			// through, and it is then floored to 1 px as well.
			if (!(scale > SCALE_LIMITED)) {
                final View indicator = mHeaderContent.findViewById(R.id.pull_indicator);
                final ViewGroup.LayoutParams lp = indicator.getLayoutParams();
                final float limitedScale = Math.min(SCALE_LIMITED, scale);
                lp.width = lp.height = Math.max(1, Math.round(getIndicatorMaxSize() * limitedScale));
                indicator.requestLayout();
            }
		}

		@Override
		public void hideAllViews() {
			// Hides only the content; the header view itself keeps its size.
			mHeaderContent.setVisibility(View.GONE);
		}

		@Override
		public void showInvisibleViews() {

		}

		@Override
		public void setLoadingDrawable(Drawable drawable) {

		}

		@Override
		public void setTextTypeface(Typeface typeface) {

		}
	}

	/**
	 * End-side layout: only the size setters act, every other callback is empty, and the content
	 * size is always 0.
	 */
	private static class StubLoadingLayout extends LoadingLayout {


		public StubLoadingLayout(Context context) {
			super(context);
		}

		@Override
		public void setLastUpdatedLabel(CharSequence charSequence) {

		}

		@Override
		public void reset() {

		}

		@Override
		public final void setHeight(int height) {
			ViewGroup.LayoutParams lp = getLayoutParams();
			lp.height = height;
			requestLayout();
		}

		@Override
		public final void setWidth(int width) {
			ViewGroup.LayoutParams lp = getLayoutParams();
			lp.width = width;
			requestLayout();
		}

		@Override
		public void releaseToRefresh() {

		}

		@Override
		public void refreshing() {

		}

		@Override
		public void setRefreshingLabel(CharSequence charSequence) {

		}

		@Override
		public void setReleaseLabel(CharSequence charSequence) {

		}

		@Override
		public void setPullLabel(CharSequence charSequence) {

		}

		@Override
		public int getContentSize() {
			return 0;
		}

		@Override
		public void onPull(float scale) {

		}

		@Override
		public void pullToRefresh() {

		}

		@Override
		public void showInvisibleViews() {

		}

		@Override
		public void hideAllViews() {

		}

		@Override
		public void setLoadingDrawable(Drawable drawable) {

		}

		@Override
		public void setTextTypeface(Typeface typeface) {

		}
	}

	/**
	 * Animatable property that sets a view's layout size to the base size times the value, with a
	 * 1 px floor, e.g. base 168 and 0.5 give 84 by 84. get returns the last value set rather than
	 * the view's real size, so each animation here passes its own start value.
	 */
	private static class LayoutScaleProperty extends Property<View, Float> {
		private float mScale;
		private float mBaseWidth;
		private float mBaseHeight;

		public LayoutScaleProperty(float baseWidth, float baseHeight) {
			// float.class is the value type, and null leaves the property unnamed.
			super(float.class, null);
			mBaseWidth = baseWidth;
			mBaseHeight = baseHeight;
		}

		@Override
		public void set(View object, Float value) {
			final ViewGroup.LayoutParams lp = object.getLayoutParams();
			lp.width = Math.max(1, Math.round(mBaseWidth * value));
			lp.height = Math.max(1, Math.round(mBaseHeight * value));
			object.requestLayout();
			mScale = value;
		}

		@Override
		public Float get(View object) {
			return mScale;
		}

	}
}
