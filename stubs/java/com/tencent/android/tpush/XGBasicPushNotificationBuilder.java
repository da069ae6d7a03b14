/*
 * Stand-in for the XG push SDK (not served, and its push service needs a device): only the members
 * this app calls.
 */
package com.tencent.android.tpush;

/**
 * Look of the notifications the SDK shows itself. The stand-in shows none, so the look is not kept.
 */
public class XGBasicPushNotificationBuilder {

    public void setIcon(final int icon) {
    }

    public void setSound(final android.net.Uri sound) {
    }
}
