/*
 * Stand-in for the XG push SDK (not served, and its push service needs a device): only the members
 * this app calls.
 */
package com.tencent.android.tpush;

/**
 * A notification the user tapped.
 */
public class XGPushClickedResult {

    private final String mTitle, mContent, mCustomContent;

    XGPushClickedResult(final String title, final String content, final String customContent) {
        mTitle = title;
        mContent = content;
        mCustomContent = customContent;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getContent() {
        return mContent;
    }

    public String getCustomContent() {
        return mCustomContent;
    }
}
