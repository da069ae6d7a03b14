/*
 * Stand-in for the XG push SDK (not served, and its push service needs a device): only the members
 * this app calls.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Registration and the default notification look. The token is made once per install and kept in
 * the SDK's own preferences file.
 */
public class XGPushManager {

    public static void setDefaultNotificationBuilder(final Context context,
                                                     final XGBasicPushNotificationBuilder builder) {
    }

    /**
     * Hands the token to the callback.
     */
    public static void registerPush(final Context context, final XGIOperateCallback callback) {
        final SharedPreferences prefs = context.getSharedPreferences("xg_push", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        if (callback != null) {
            callback.onSuccess(token, 0);
        }
    }
}
