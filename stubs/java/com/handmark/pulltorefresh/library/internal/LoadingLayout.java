/*
 * Stand-in for Android-PullToRefresh (served only as a 2.1.1 source bundle with another
 * LoadingLayout API): only the members this app calls.
 */
package com.handmark.pulltorefresh.library.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;

/**
 * The view shown at one end of a pull. PullToRefreshBase sizes it with setWidth or setHeight to the
 * farthest pull, and drives it through onPull, pullToRefresh, releaseToRefresh, refreshing and
 * reset; an end that the mode does not allow gets hideAllViews, an allowed one showInvisibleViews.
 */
public abstract class LoadingLayout extends FrameLayout {

    public LoadingLayout(final Context context) {
        super(context);
    }

    public abstract void setWidth(int width);

    public abstract void setHeight(int height);

    /**
     * Size of the content along the pull; a pull past it arms the refresh.
     */
    public abstract int getContentSize();

    /**
     * scale is the pull distance over getContentSize().
     */
    public abstract void onPull(float scale);

    public abstract void pullToRefresh();

    public abstract void releaseToRefresh();

    public abstract void refreshing();

    public abstract void reset();

    public abstract void hideAllViews();

    public abstract void showInvisibleViews();

    public abstract void setLastUpdatedLabel(CharSequence label);

    public abstract void setPullLabel(CharSequence label);

    public abstract void setReleaseLabel(CharSequence label);

    public abstract void setRefreshingLabel(CharSequence label);

    public abstract void setLoadingDrawable(Drawable drawable);

    public abstract void setTextTypeface(Typeface typeface);
}
