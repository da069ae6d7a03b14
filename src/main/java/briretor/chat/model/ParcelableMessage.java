/*
 * Immutable chat message that can be built from a database row, a server JSON object, any other
 * Message, or an Android Parcel, and written back into a Parcel so it can pass between Android
 * components. The sender is nested as a ParcelableUser, while the type and location travel as
 * strings through Type.parseType and GeoLocation's string helpers. Identity is the message id
 * alone, since equals and hashCode use nothing else.
 */
package briretor.chat.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import briretor.chat.api.GeoLocation;
import briretor.chat.api.Message;
import briretor.chat.api.internal.util.ISO8601DateParser;
import briretor.chat.model.indices.MessageCursorIndices;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ParcelableMessage implements Message, Parcelable {

    private final String id;
    private final String toId;
    private final ParcelableUser from;
    private final String attachment;
    private final String message;
    private final Message.Type type;
    private final GeoLocation location;
    private final Date createdAt;
    /**
     * Set to -1 when a JSON source has no usable battery_level value.
     */
    private final double batteryLevel;

    /**
     * Reads the row at the cursor's current position, so the caller must have moved the cursor
     * onto a row first; column positions come from a MessageCursorIndices resolved once for the
     * cursor. The sender gets a null token and phone number because the row carries neither.
     */
    public ParcelableMessage(Cursor cursor, MessageCursorIndices i) {
        final String fromId = cursor.getString(i.from_id);
        final String fromUsername = cursor.getString(i.from_username);
        final String fromNickname = cursor.getString(i.from_nickname);
        final String fromAvatar = cursor.getString(i.from_avatar);
        id = cursor.getString(i.message_id);
        toId = cursor.getString(i.account_id);
        from = new ParcelableUser(fromId, fromUsername, fromNickname, fromAvatar, null, null);
        attachment = cursor.getString(i.attachment);
        message = cursor.getString(i.message);
        type = Type.parseType(cursor.getString(i.type));
        location = GeoLocation.fromLocationString(cursor.getString(i.location));
        // The timestamp column is read as milliseconds since the epoch, which is what Date(long)
        // expects.
        createdAt = new Date(cursor.getLong(i.timestamp));
        batteryLevel = cursor.getDouble(i.battery_level);
    }

    /**
     * getString throws JSONException on a missing key, so from_id, from_username, from_avatar,
     * _id, to_id, attachment and type are required, while optString turns a missing from_nickname
     * or message into an empty string. The constructor is private; callers go through
     * fromJSONObject, which turns that exception into null.
     */
    private ParcelableMessage(JSONObject json) throws JSONException {
        final String fromId = json.getString("from_id");
        final String fromUsername = json.getString("from_username");
        final String fromNickname = json.optString("from_nickname");
        final String fromAvatar = json.getString("from_avatar");
        id = json.getString("_id");
        toId = json.getString("to_id");
        from = new ParcelableUser(fromId, fromUsername, fromNickname, fromAvatar, null, null);
        attachment = json.getString("attachment");
        message = json.optString("message");
        type = Type.parseType(json.getString("type"));
        // Both coordinates must be present; with only one of them the message has no location.
        if (json.has("latitude") && json.has("longitude")) {
            final double latitude = json.getDouble("latitude");
            final double longitude = json.getDouble("longitude");
            location = new GeoLocation(latitude, longitude);
        } else {
            location = null;
        }
        // Without created_at the message is stamped with the device clock at parse time.
        if (json.has("created_at")) {
            createdAt = ISO8601DateParser.parse(json.optString("created_at"));
        } else {
            createdAt = new Date(System.currentTimeMillis());
        }
        // optDouble gives -1 when battery_level is absent or not a number.
        batteryLevel = json.optDouble("battery_level", -1);
    }

    /**
     * Copies any Message and wraps its sender in a new ParcelableUser, so the nested sender can
     * always be written to a Parcel.
     */
    public ParcelableMessage(Message message) {
        id = message.getId();
        from = new ParcelableUser(message.getFrom());
        toId = message.getToId();
        attachment = message.getAttachment();
        this.message = message.getMessage();
        type = message.getType();
        location = message.getLocation();
        createdAt = message.getCreatedAt();
        batteryLevel = message.getBatteryLevel();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: id, sender, toId, attachment,
     * message, type, location, time, battery. Changing the order on one side only shifts every
     * later read.
     */
    public ParcelableMessage(Parcel source) {
        id = source.readString();
        // ParcelableUser's class loader is passed so the Parcel can find its CREATOR when
        // rebuilding the sender.
        from = source.readParcelable(ParcelableUser.class.getClassLoader());
        toId = source.readString();
        attachment = source.readString();
        message = source.readString();
        type = Type.parseType(source.readString());
        location = GeoLocation.fromLocationString(source.readString());
        createdAt = new Date(source.readLong());
        batteryLevel = source.readDouble();
    }

    @Override
    public String getAttachment() {
        return attachment;
    }

    @Override
    public GeoLocation getLocation() {
        return location;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public ParcelableUser getFrom() {
        return from;
    }

    @Override
    public String getToId() {
        return toId;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public double getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * A message carries no auth token, so this is always null.
     */
    @Override
    public String getToken() {
        return null;
    }

    /**
     * Reports true for every instance.
     */
    @Override
    public boolean getStatusBoolean() {
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Type and location are flattened to strings and the date to its millisecond value, which is
     * the form the Parcel constructor parses back.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(id);
        dest.writeParcelable(from, flags);
        dest.writeString(toId);
        dest.writeString(attachment);
        dest.writeString(message);
        dest.writeString(type.getValue());
        dest.writeString(GeoLocation.toLocationString(location));
        dest.writeLong(createdAt.getTime());
        dest.writeDouble(batteryLevel);
    }

    /**
     * Any Message with the same id counts as equal, whatever its class, which matches hashCode
     * using the id alone.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof Message)) return false;
        final Message message = (Message) o;
        return id.equals(message.getId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "ParcelableMessage{" +
                "id='" + id + '\'' +
                ", from=" + from +
                ", toId='" + toId + '\'' +
                ", attachment='" + attachment + '\'' +
                ", message='" + message + '\'' +
                ", type=" + type +
                ", location=" + location +
                ", createdAt=" + createdAt +
                '}';
    }

    /**
     * Returns null instead of throwing when a required key is missing or has the wrong type, so
     * callers must check the result.
     */
    public static ParcelableMessage fromJSONObject(JSONObject json) {
        try {
            return new ParcelableMessage(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Null input gives null; otherwise each element is copied into a new array of the same length,
     * in the same order.
     */
    public static ParcelableMessage[] createFromMessages(final Message[] messages) {
        if (messages == null) return null;
        final ParcelableMessage[] result = new ParcelableMessage[messages.length];
        for (int i = 0, j = messages.length; i < j; i++) {
            result[i] = new ParcelableMessage(messages[i]);
        }
        return result;
    }

    /**
     * Android's Parcel machinery looks up this static CREATOR field to rebuild single messages and
     * arrays of them.
     */
    public static final Creator<ParcelableMessage> CREATOR = new ParcelableMessageCreator();

    private static final class ParcelableMessageCreator implements Creator<ParcelableMessage> {
        @Override
        public ParcelableMessage createFromParcel(Parcel source) {
            return new ParcelableMessage(source);
        }

        @Override
        public ParcelableMessage[] newArray(int size) {
            return new ParcelableMessage[size];
        }
    }
}
