/*
 * Stand-in for the XG push SDK (not served, and its push service needs a device): only the members
 * this app calls.
 */
package com.tencent.android.tpush;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns the SDK's broadcasts into callbacks. ACTION_PUSH_MESSAGE carries a text message
 * (EXTRA_TITLE, EXTRA_CONTENT, EXTRA_CUSTOM_CONTENT); ACTION_NOTIFICATION carries the same for a
 * notification the SDK shows itself; ACTION_FEEDBACK carries the result of an operation, told apart
 * by EXTRA_FEEDBACK_TYPE, with EXTRA_ERROR_CODE, EXTRA_TOKEN and EXTRA_TAG_NAME.
 */
public abstract class XGPushBaseReceiver extends BroadcastReceiver {

    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
    public static final String ACTION_NOTIFICATION = "com.tencent.android.tpush.action.NOTIFICATION";
    public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_CUSTOM_CONTENT = "custom_content";
    public static final String EXTRA_FEEDBACK_TYPE = "feedback_type";
    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_TAG_NAME = "tag_name";
    public static final int FEEDBACK_REGISTER = 1;
    public static final int FEEDBACK_UNREGISTER = 2;
    public static final int FEEDBACK_SET_TAG = 3;
    public static final int FEEDBACK_DELETE_TAG = 4;
    public static final int FEEDBACK_NOTIFACTION_CLICKED = 5;

    private static int sNotificationId;

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        final String title = intent.getStringExtra(EXTRA_TITLE);
        final String content = intent.getStringExtra(EXTRA_CONTENT);
        final String customContent = intent.getStringExtra(EXTRA_CUSTOM_CONTENT);
        final int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
        final String tagName = intent.getStringExtra(EXTRA_TAG_NAME);
        if (ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
            onTextMessage(context, new XGPushTextMessage(content, customContent));
        } else if (ACTION_NOTIFICATION.equals(intent.getAction())) {
            // A tap on the notification comes back here as a clicked feedback.
            final Intent clicked = new Intent(intent).setAction(ACTION_FEEDBACK);
            clicked.putExtra(EXTRA_FEEDBACK_TYPE, FEEDBACK_NOTIFACTION_CLICKED);
            final int id = ++sNotificationId;
            final PendingIntent contentIntent = PendingIntent.getBroadcast(context, id, clicked,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(id, XGPushManager.getDefaultNotificationBuilder().build(context, title, content, contentIntent));
            onNotifactionShowedResult(context, new XGPushShowedResult());
        } else if (ACTION_FEEDBACK.equals(intent.getAction())) {
            switch (intent.getIntExtra(EXTRA_FEEDBACK_TYPE, 0)) {
                case FEEDBACK_REGISTER: {
                    onRegisterResult(context, errorCode, new XGPushRegisterResult(intent.getStringExtra(EXTRA_TOKEN)));
                    break;
                }
                case FEEDBACK_UNREGISTER: {
                    onUnregisterResult(context, errorCode);
                    break;
                }
                case FEEDBACK_SET_TAG: {
                    onSetTagResult(context, errorCode, tagName);
                    break;
                }
                case FEEDBACK_DELETE_TAG: {
                    onDeleteTagResult(context, errorCode, tagName);
                    break;
                }
                case FEEDBACK_NOTIFACTION_CLICKED: {
                    // The SDK opens the app, then reports the tap.
                    final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    if (launch != null) {
                        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(launch);
                    }
                    onNotifactionClickedResult(context, new XGPushClickedResult());
                    break;
                }
            }
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult result);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult result);
}
