/*
 * Stand-in for supertooltips (the served 3.0.0 lacks removeAllToolTips): only the members this app
 * calls.
 */
package com.nhaarman.supertooltips;

import android.graphics.Color;
import android.graphics.Typeface;

/**
 * What a tooltip shows: text, its colour and typeface, the bubble colour and whether it casts a
 * shadow. Each setter returns this tooltip.
 */
public class ToolTip {

    CharSequence mText;
    int mColor = Color.WHITE;
    int mTextColor = Color.BLACK;
    Typeface mTypeface;
    boolean mShadow;

    public ToolTip withText(final CharSequence text) {
        mText = text;
        return this;
    }

    public ToolTip withColor(final int color) {
        mColor = color;
        return this;
    }

    public ToolTip withTextColor(final int color) {
        mTextColor = color;
        return this;
    }

    public ToolTip withTypeface(final Typeface typeface) {
        mTypeface = typeface;
        return this;
    }

    public ToolTip withShadow() {
        mShadow = true;
        return this;
    }
}
