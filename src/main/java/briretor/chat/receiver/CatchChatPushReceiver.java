/*
 * Turns pushes from the XG push service into status-bar notifications; registration, tag and click
 * callbacks do nothing. onTextMessage reads the push's custom content as JSON. For a known message
 * type, it checks the addressed account and whether the sender is blocked, shows a chat
 * notification built from the sender's details and asks the background service to refresh that
 * account's messages. Other pushes with non-empty content text are shown through displayMessage
 * with an intent chosen by type. Every notification uses the same id, so a new push replaces the
 * one still showing.
 */
package briretor.chat.receiver;

import android.accounts.Account;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;

import briretor.chat.Constants;
import briretor.chat.R;
import briretor.chat.activity.ContactFriendsActivity;
import briretor.chat.activity.FriendsRequestActivity;
import briretor.chat.activity.MainActivity;
import briretor.chat.api.Message;
import briretor.chat.service.BackgroundOperationService;
import briretor.chat.util.Utils;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Constants supplies NOTIFICATION_ID_MESSAGE, the one id both notification paths post under.
 */
public class CatchChatPushReceiver extends XGPushBaseReceiver implements Constants {

    /**
     * Registration, unregistration and tag results are ignored; only onTextMessage has any effect.
     */
    @Override
    public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult xgPushRegisterResult) {

    }

    @Override
    public void onUnregisterResult(Context context, int errorCode) {

    }

    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {

    }

    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {

    }

    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        if (message == null) return;
        String contentString = message.getContent(), customContentString = message.getCustomContent();
        // Fetched once here and shared by the message branch and displayMessage.
        final NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        // With custom content attached, the payload is read as JSON. Without it, the plain content
        // text, if there is any, is shown and opens MainActivity.
        if (customContentString != null) {
            try {
                final JSONObject customContent = new JSONObject(customContentString);
                // The type is read with an empty default, so a push without a type does not throw
                // at this step.
                final String type = customContent.optString("type", "");
                if (Message.Type.isKnown(type)) {
                    final Resources rs = context.getResources();
                    // Known types read all five keys with getString, so a missing key throws
                    // JSONException. The catch below logs it, and no notification is posted and no
                    // refresh is requested.
                    final String accountId = customContent.getString("to_id");
                    final Account account = Utils.findAccountById(context, accountId);
                    // Pushes for an account not found on the device, or from a sender blocked for
                    // that account, end here with nothing shown.
                    if (account == null) return;
                    final String senderId = customContent.getString("from_id");
                    if (Utils.isBlocked(context, accountId, senderId)) return;
                    final String senderAvatar = customContent.getString("from_avatar");
                    final String senderUserName = customContent.getString("from_username");
                    final String senderNickName = customContent.getString("from_nickname");
                    // The nickname is preferred when it is non-empty; nickname "" with username
                    // "user1" gives "user1".
                    final String displayName = TextUtils.isEmpty(senderNickName) ? senderUserName : senderNickName;
                    // In this branch the text comes from the display name and type; the push's own
                    // content string is not shown.
                    final String messageText = Utils.getMessageText(context, displayName, type);
                    final Intent intent = new Intent(context, MainActivity.class);
                    // REORDER_TO_FRONT brings an existing MainActivity instance forward instead of
                    // stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("account", account);
                    final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                    builder.setSmallIcon(R.drawable.ic_stat_catch_chat);
                    builder.setColor(rs.getColor(R.color.cl_red));
                    builder.setLargeIcon(Utils.getFromUserLargeIcon(context, senderAvatar, senderId, senderUserName, senderNickName));
                    builder.setContentTitle(context.getString(R.string.app_name));
                    builder.setTicker(messageText);
                    builder.setContentText(messageText);
                    builder.setAutoCancel(true);
                    builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
                    builder.setSound(Utils.getFileUri("ringtone"));
                    // PendingIntent matching ignores extras, so an existing PendingIntent for the
                    // same activity is reused with this push's extras.
                    builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                    nm.notify(NOTIFICATION_ID_MESSAGE, builder.build());
                    // The refresh is requested only after the notification is posted, and only for
                    // known types.
                    BackgroundOperationService.refreshMessages(context, account);
                } else if (!TextUtils.isEmpty(contentString)) {
                    // Other types still need non-empty content text. contact_join and
                    // friend_request open their own screens with a refresh flag, and anything else
                    // opens MainActivity.
                    Intent intent;
                    if ("contact_join".equals(type)) {
                        intent = new Intent(context, ContactFriendsActivity.class);
                        // optString gives "" for a missing receiver_id, so these types never
                        // throw. The lookup result, possibly null, is put into the extra as is.
                        final String accountId = customContent.optString("receiver_id");
                        intent.putExtra("account", Utils.findAccountById(context, accountId));
                        intent.putExtra("refresh", true);
                    } else if ("friend_request".equals(type)) {
                        intent = new Intent(context, FriendsRequestActivity.class);
                        final String accountId = customContent.optString("receiver_id");
                        intent.putExtra("account", Utils.findAccountById(context, accountId));
                        intent.putExtra("refresh", true);
                    } else {
                        intent = new Intent(context, MainActivity.class);
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    displayMessage(context, nm, contentString, intent);
                }
            } catch (JSONException e) {
                // Malformed JSON or a missing required key ends here; the push is only logged.
                Log.w("CatchChat", e);
            }
        } else if (!TextUtils.isEmpty(contentString)) {
            // Pushes with no custom content fall back to showing their plain text.
            final Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            displayMessage(context, nm, contentString, intent);
        }
    }

    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult xgPushClickedResult) {

    }

    @Override
    public void onNotifactionShowedResult(Context context, XGPushShowedResult xgPushShowedResult) {

    }

    /**
     * Builds a generic notification with the same icon, color, sound, defaults and id as the
     * message path, but with no large icon. The raw content is used as both text and ticker, and
     * the given intent is wrapped with request code 0 and FLAG_UPDATE_CURRENT.
     */
    private void displayMessage(Context context, NotificationManagerCompat nm, String contentString, Intent intent) {
        final Resources rs = context.getResources();
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_stat_catch_chat);
        builder.setColor(rs.getColor(R.color.cl_red));
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(contentString);
        builder.setTicker(contentString);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        builder.setSound(Utils.getFileUri("ringtone"));
        nm.notify(NOTIFICATION_ID_MESSAGE, builder.build());
    }

}
