/*
 * Stand-in for the XG push SDK (not served, and its push service needs a device): only the members
 * this app calls.
 */
package com.tencent.android.tpush;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

/**
 * Look of the notifications the SDK shows itself: icon and sound.
 */
public class XGBasicPushNotificationBuilder {

    private int mIcon = android.R.drawable.stat_notify_chat;
    private Uri mSound;

    public void setIcon(final int icon) {
        mIcon = icon;
    }

    public void setSound(final Uri sound) {
        mSound = sound;
    }

    Notification build(final Context context, final String title, final String content,
                       final PendingIntent intent) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(mIcon);
        builder.setSound(mSound);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setTicker(content);
        builder.setContentIntent(intent);
        builder.setAutoCancel(true);
        return builder.build();
    }
}
