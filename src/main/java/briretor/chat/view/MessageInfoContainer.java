/*
 * Linear layout whose top padding slides from its inflated value to the system top inset, minus
 * the action bar height, as a scroll factor goes from 0 to 1; the other sides keep their inflated
 * padding.
 */
package briretor.chat.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import briretor.chat.util.Utils;

public class MessageInfoContainer extends LinearLayout {
    private int mInsetsTop;

    private float mFactor;
    private final Rect mPaddingBackup = new Rect();

    public MessageInfoContainer(Context context) {
        this(context, null);
    }

    public MessageInfoContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageInfoContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The inflated padding is captured once because updatePadding overwrites the live values.
        mPaddingBackup.left = getPaddingLeft();
        mPaddingBackup.top = getPaddingTop();
        mPaddingBackup.bottom = getPaddingBottom();
        mPaddingBackup.right = getPaddingRight();
    }

    public void setFullMapScroll(float factor) {
        mFactor = factor;
        updatePadding();
    }

    @Override
    protected boolean fitSystemWindows(@NonNull Rect insets) {
        mInsetsTop = Utils.getInsetsTopWithoutActionBarHeight(getContext(), insets.top);
        updatePadding();
        // Returning false leaves the insets unconsumed for other views.
        return false;
    }

    private void updatePadding() {
        final Rect backed = mPaddingBackup;
        final int paddingLeft = backed.left;
        // Linear interpolation, e.g. top 100, inset 24 and factor 0.5 give 24 + round(76 * 0.5) =
        // 62.
        final int paddingTop = mInsetsTop + Math.round((backed.top - mInsetsTop) * (1 - mFactor));
        final int paddingRight = backed.right;
        final int paddingBottom = backed.bottom;
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }
}
