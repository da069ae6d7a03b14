/*
 * Stand-in for the XG push SDK (not served, and its push service needs a device): only the members
 * this app calls.
 */
package com.tencent.android.tpush;

/**
 * A pushed text message: its text and the JSON string sent beside it.
 */
public class XGPushTextMessage {

    private final String mContent, mCustomContent;

    XGPushTextMessage(final String content, final String customContent) {
        mContent = content;
        mCustomContent = customContent;
    }

    public String getContent() {
        return mContent;
    }

    public String getCustomContent() {
        return mCustomContent;
    }
}
