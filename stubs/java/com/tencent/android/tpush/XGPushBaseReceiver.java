/*
 * Stand-in for the XG push SDK (not served, and its push service needs a device): only the members
 * this app calls.
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns the SDK's broadcasts into callbacks. ACTION_PUSH_MESSAGE carries a text message
 * (EXTRA_CONTENT, EXTRA_CUSTOM_CONTENT); ACTION_FEEDBACK carries the result of a registration
 * (EXTRA_FEEDBACK_TYPE FEEDBACK_REGISTER, with EXTRA_ERROR_CODE).
 */
public abstract class XGPushBaseReceiver extends BroadcastReceiver {

    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
    public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_CUSTOM_CONTENT = "custom_content";
    public static final String EXTRA_FEEDBACK_TYPE = "feedback_type";
    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final int FEEDBACK_REGISTER = 1;

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        if (ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
            onTextMessage(context, new XGPushTextMessage(intent.getStringExtra(EXTRA_CONTENT),
                    intent.getStringExtra(EXTRA_CUSTOM_CONTENT)));
        } else if (ACTION_FEEDBACK.equals(intent.getAction())
                && intent.getIntExtra(EXTRA_FEEDBACK_TYPE, 0) == FEEDBACK_REGISTER) {
            onRegisterResult(context, intent.getIntExtra(EXTRA_ERROR_CODE, 0), new XGPushRegisterResult());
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
