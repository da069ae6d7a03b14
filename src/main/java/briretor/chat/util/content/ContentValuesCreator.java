/*
 * Static helpers that turn chat API objects (messages, users, group members, contact friends and
 * outgoing drafts) into ContentValues rows keyed by database column names. Each method builds a
 * fresh ContentValues, copies fields across and returns it without touching storage.
 * fromContactFriend starts from fromUser's row so the shared user columns stay identical, and
 * fromUnsent builds its sender columns from the signed-in Account instead of a received User.
 */
package briretor.chat.util.content;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;

import briretor.chat.api.GeoLocation;
import briretor.chat.api.Message;
import briretor.chat.api.User;
import briretor.chat.model.ContactFriend;
import briretor.chat.model.ParcelableUser;
import briretor.chat.util.ArrayUtils;
import briretor.chat.util.Utils;

public class ContentValuesCreator {

    public static ContentValues fromMessage(Message message) {
        final ContentValues values = new ContentValues();
        final User from = message.getFrom();
        // The row's account_id is the recipient's id, so an incoming message is filed under the
        // account that received it.
        values.put("account_id", message.getToId());
        values.put("message_id", message.getId());
        values.put("from_id", from.getId());
        values.put("from_username", from.getUsername());
        values.put("from_nickname", from.getNickname());
        values.put("from_avatar", from.getAvatar());
        values.put("type", message.getType().getValue());
        values.put("attachment", message.getAttachment());
        values.put("message", message.getMessage());
        // GeoLocation's own formatter is used here because the API hands back a GeoLocation,
        // whereas fromUnsent formats an Android Location through Utils.
        values.put("location", GeoLocation.toLocationString(message.getLocation()));
        // The stored timestamp is the message's creation time in epoch milliseconds, not the time
        // it was received.
        values.put("timestamp", message.getCreatedAt().getTime());
        values.put("battery_level", message.getBatteryLevel());
        return values;
    }

    public static ContentValues fromUser(User user, String accountId) {
        final ContentValues values = new ContentValues();
        values.put("account_id", accountId);
        values.put("user_id", user.getId());
        values.put("username", user.getUsername());
        values.put("nickname", user.getNickname());
        values.put("avatar", user.getAvatar());
        return values;
    }

    public static ContentValues fromGroupMember(User user, String accountId,
                                                String groupName, int groupOrder, int memberOrder) {
        final ContentValues values = new ContentValues();
        values.put("account_id", accountId);
        values.put("user_id", user.getId());
        values.put("username", user.getUsername());
        values.put("nickname", user.getNickname());
        values.put("avatar", user.getAvatar());
        values.put("group_name", groupName);
        values.put("group_order", groupOrder);
        values.put("member_order", memberOrder);
        return values;
    }

    public static ContentValues fromContactFriend(User user, String accountId,
                                                  ContactFriend.Person person) {
        // Building on fromUser keeps account_id, user_id, username, nickname and avatar written
        // exactly as in plain user rows, then the contact-book columns are added.
        final ContentValues values = fromUser(user, accountId);
        values.put("contact_id", person.getContactId());
        values.put("sort_key", person.getSortKey());
        values.put("contact_name", person.getDisplayName());
        values.put("phone_number", person.getRawPhoneNumber());
        return values;
    }

    public static ContentValues fromUnsent(Context context, Account account,
                                           String attachment, String type,
                                           String message, Location location,
                                           String groupName, User... targets) {
        // Target ids are copied in the order the targets were passed; with no targets the array is
        // empty.
        String[] targetIds = new String[targets.length];
        for (int i = 0, j = targetIds.length; i < j; i++) {
            targetIds[i] = targets[i].getId();
        }
        ContentValues values = new ContentValues();
        final ParcelableUser fromUser = ParcelableUser.createFromAccount(context, account);
        // For an outgoing draft the owning account and the sender are the same user, so account_id
        // and from_id carry the same id.
        values.put("account_id", fromUser.getId());
        values.put("from_id", fromUser.getId());
        values.put("from_username", fromUser.getUsername());
        values.put("from_nickname", fromUser.getNickname());
        values.put("from_avatar", fromUser.getAvatar());
        // The target ids are stored as one comma-separated string, e.g. ids "a" and "b" go in one
        // column built with ',' as the separator.
        values.put("targets", ArrayUtils.toString(targetIds, ',', false));
        values.put("target_group_name", groupName);
        values.put("type", type);
        values.put("attachment", attachment);
        values.put("message", message);
        values.put("location", Utils.toLocationString(location));
        // Unlike fromMessage, the timestamp is taken from the device clock at the moment the draft
        // is created.
        values.put("timestamp", System.currentTimeMillis());
        return values;
    }

}
