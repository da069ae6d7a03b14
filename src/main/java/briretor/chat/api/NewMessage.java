/*
 * Collects the fields of an outgoing message through chained setters, then serialises them with
 * toJSONObject. The sender's ID and token are supplied only at that point. The constructor sets
 * the media type, and every setter returns this so calls can be chained.
 */
package briretor.chat.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewMessage {

    private String attachmentName;
    private Message.Type type;
    private GeoLocation location;
    private String message;
    private User[] to;
    private double batteryLevel;

    public NewMessage(Message.Type type) {
        type(type);
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public Message.Type getType() {
        return type;
    }

    public GeoLocation getLocation() {
        return location;
    }

    public String getMessage() {
        return message;
    }

    public User[] getTo() {
        return to;
    }

    public NewMessage attachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
        return this;
    }

    public NewMessage type(Message.Type type) {
        this.type = type;
        return this;
    }

    public NewMessage message(String message) {
        this.message = message;
        return this;
    }


    public NewMessage to(User... to) {
        this.to = to;
        return this;
    }

    public NewMessage location(double latitude, double longitude) {
        return location(new GeoLocation(latitude, longitude));
    }

    public NewMessage location(GeoLocation location) {
        this.location = location;
        return this;
    }

    /**
     * The recipients must be set first. A null array throws NullPointerException in the loop,
     * because only JSONException is caught. With org.json, putting a null value removes the key,
     * so a null message, filename or UNKNOWN type is left out of the object.
     */
    public JSONObject toJSONObject(String userId, String token) {
        final JSONObject messageJSON = new JSONObject();
        try {
            final JSONArray userIds = new JSONArray();
            for (final User target : to) {
                userIds.put(target.getId());
            }
            messageJSON.put("to_users", userIds);
            messageJSON.put("from_id", userId);
            messageJSON.put("from_token", token);
            messageJSON.put("type", type.getValue());
            messageJSON.put("message", message);
            messageJSON.put("filename", attachmentName);
            // batteryLevel starts at 0, so battery_level is sent as 0 unless set otherwise. Only a
            // negative level leaves the key out.
            if (batteryLevel >= 0) {
                messageJSON.put("battery_level", batteryLevel);
            }
            // Latitude and longitude are written as two separate numbers, not in the GeoLocation
            // string form.
            if (location != null) {
                messageJSON.put("latitude", location.getLatitude());
                messageJSON.put("longitude", location.getLongitude());
            }
        } catch (JSONException e) {
            // Ignore
        }
        return messageJSON;
    }

    public NewMessage batteryLevel(double batteryLevel) {
        this.batteryLevel = batteryLevel;
        return this;
    }
}
