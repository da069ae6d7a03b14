package briretor.chat.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import briretor.chat.R;
import briretor.chat.util.MathUtils;
import briretor.chat.util.Utils;

/**
 * Holds a media view that slides vertically between top 0 (closed) and its own height (open), with
 * a top label that follows it.
 */
public class MessageDraggableContainer extends ViewGroup {

    private final ShaderFrameLayout mContent;
    private final TextView mTopLabelView;
    private final ViewDragHelper mDragHelper;

    private final Rect mSystemWindowsInsets = new Rect();
    private final Rect mTempHitRect = new Rect();
    private DragListener mDragListener;
    private int mInsetsTop;
    private boolean mTouchingTarget;
    private boolean mDragEnabled;

    /**
     * Simple constructor to use when creating a view from code.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public MessageDraggableContainer(Context context) {
        this(context, null);
    }

    /**
     * Constructor that is called when inflating a view from XML. This is called
     * when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file. This version uses a default style of
     * 0, so the only attribute values applied are those in the Context's Theme
     * and the given AttributeSet.
     * <p/>
     * <p/>
     * The method onFinishInflate() will be called after all children have been
     * added.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public MessageDraggableContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Perform inflation from XML and apply a class-specific base style. This
     * constructor of View allows subclasses to use their own base style when
     * they are inflating. For example, a Button class's constructor would call
     * this version of the super class constructor and supply
     * <code>R.attr.buttonStyle</code> for <var>defStyle</var>; this allows the
     * theme's button style to modify all of the base view attributes (in
     * particular its background) as well as the Button class's attributes.
     *
     * @param context  The Context the view is running in, through which it can
     *                 access the current theme, resources, etc.
     * @param attrs    The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style to apply to this view. If 0, no style
     *                 will be applied (beyond what is included in the theme). This may
     *                 either be an attribute resource, whose value will be retrieved
     *                 from the current theme, or an explicit style resource.
     */
    public MessageDraggableContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Each child is inflated without attaching and then added, so the content is child 0 and
        // the label child 1, which draws over it.
        mContent = (ShaderFrameLayout) inflater.inflate(R.layout.layout_message_media, this, false);
        addView(mContent);
        mTopLabelView = (TextView) inflater.inflate(R.layout.layout_top_label, this, false);
        addView(mTopLabelView);
        mDragHelper = ViewDragHelper.create(this, 1.0f, new DragHelperCallback(this));
        setDragEnabled(true);
    }

    public void close() {
        smoothSlideTo(0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result;
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mContent.getHitRect(mTempHitRect);
            mTouchingTarget = mTempHitRect.contains((int) ev.getX(), (int) ev.getY());
            result = mTouchingTarget;
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            // ACTION_UP clears the flag but still delivers the final event, so the drag helper can
            // release the view.
            if (mTouchingTarget) {
                mTouchingTarget = false;
                result = true;
            } else {
                result = false;
            }
        } else {
            result = mTouchingTarget;
        }
        if (!result) return false;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mDragHelper.shouldInterceptTouchEvent(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int contentHeight = mContent.getMeasuredHeight();
        final int contentTop = mContent.getTop();
        setContentScroll(contentTop);
        mContent.layout(0, contentTop, r - l, contentTop + contentHeight);

        final int labelHeight = mTopLabelView.getMeasuredHeight();
        final int labelTop = contentTop + mInsetsTop;
        mTopLabelView.layout(0, labelTop, r - l, labelTop + labelHeight);
    }

    public View getContent() {
        return mContent;
    }

    /**
     * 0 means closed and 1 means open. For example, a top of 300 with a height of 600 gives 0.5.
     */
    public float getDragOffset() {
        return mContent.getTop() / (float) mContent.getHeight();
    }

    public boolean isDragEnabled() {
        return mDragEnabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    /**
     * True only once the content has reached its full height offset.
     */
    public boolean isOpened() {
        return getDragOffset() >= 1;
    }

    public void open() {
        smoothSlideTo(1f);
    }

    public void setDragListener(DragListener listener) {
        mDragListener = listener;
    }

    public void setTopLabel(CharSequence label) {
        mTopLabelView.setText(label);
    }

    @Override
    protected boolean fitSystemWindows(@NonNull Rect insets) {
        mSystemWindowsInsets.set(insets);
        mInsetsTop = Utils.getInsetsTopWithoutActionBarHeight(getContext(), insets.top);
        return super.fitSystemWindows(insets);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev) {
        mDragHelper.processTouchEvent(ev);
        return true;
    }

    @Override
    public void computeScroll() {
        // Schedules the next frame until the settle animation finishes.
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured first. The base class then sizes the container from the specs
        // alone, not from its children.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void notifyDragOffsetChanged(float offsetPercent) {
        if (mDragListener != null) {
            mDragListener.onDragOffsetChanged(offsetPercent);
        }
        // Shader alpha and label alpha both follow the drag offset. The label stays fully
        // transparent while the container is not VISIBLE.
        boolean userVisible = getVisibility() == VISIBLE;
        mContent.setShaderAlpha(offsetPercent);
        mTopLabelView.setAlpha(userVisible ? offsetPercent : 0);
    }

    private void setContentScroll(int offset) {
        final float dragOffset = offset / (float) mContent.getHeight();
        notifyDragOffsetChanged(dragOffset);
    }

    private boolean smoothSlideTo(float slideOffset) {
        // The fraction is converted to a top in pixels. For example, with a height of 600, a
        // fraction of 1 gives 600. Horizontal position stays 0.
        final int y = (int) (mContent.getHeight() * slideOffset);
        if (mDragHelper.smoothSlideViewTo(mContent, 0, y)) {
            ViewCompat.postInvalidateOnAnimation(this);
            return true;
        }
        return false;
    }

    public interface DragListener {
        void onDragOffsetChanged(float offset);
    }

    private static class DragHelperCallback extends ViewDragHelper.Callback {

        private final MessageDraggableContainer mContainer;

        public DragHelperCallback(MessageDraggableContainer container) {
            mContainer = container;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            super.onViewPositionChanged(changedView, left, top, dx, dy);
            // The label moves by the same dy, so it tracks the content without another layout
            // pass.
            mContainer.mTopLabelView.offsetTopAndBottom(dy);
            mContainer.setContentScroll(top);
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);
            // Only an upward fling (yvel < 0) settles closed at 0. Zero or downward velocity
            // settles open at full height.
            mContainer.mDragHelper.settleCapturedViewAt(0, yvel < 0 ? 0 : releasedChild.getHeight());
            ViewCompat.postInvalidateOnAnimation(mContainer);
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return child.getHeight();
        }

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the content view can be captured, and only while dragging is enabled.
            return mContainer.isDragEnabled() && child == mContainer.mContent;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Keeps the content between closed (0) and fully open (its own height).
            return MathUtils.clamp(top, 0, child.getHeight());
        }
    }
}
