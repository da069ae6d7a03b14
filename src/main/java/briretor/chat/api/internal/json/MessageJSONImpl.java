/*
 * Parses one chat message from JSON, either a bare message object or one wrapped under a message
 * key, and builds message lists from the messages array of a reply. The sender becomes a
 * UserJSONImpl built from the from_* fields with a null token.
 */
package briretor.chat.api.internal.json;

import briretor.chat.api.CatchChatException;
import briretor.chat.api.GeoLocation;
import briretor.chat.api.Message;
import briretor.chat.api.ResponseList;
import briretor.chat.api.User;
import briretor.chat.api.http.HttpResponse;
import briretor.chat.api.internal.util.ISO8601DateParser;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageJSONImpl extends CatchChatResponseJSONImpl implements Message {

	private String id;
	private User from;
	private String toId;
	private String attachment;
	private String message;
	private Type type;
	private Date createdAt;
	private double batteryLevel;
	private GeoLocation location;

	/**
	 * The superclass no-argument constructor runs, so status and token stay at false and null.
	 */
	public MessageJSONImpl(final HttpResponse resp) throws CatchChatException {
		try {
			init(resp.asJSONObject());
		} catch (JSONException e) {
			throw new CatchChatException(e);
		}
	}

	public MessageJSONImpl(final JSONObject json) throws CatchChatException {
		try {
			init(json);
		} catch (JSONException e) {
			throw new CatchChatException(e);
		}
	}

	/**
	 * Status is read first; when it is false, an empty list is returned and the messages array is
	 * not read.
	 */
	public static ResponseList<Message> createMessagesList(final HttpResponse resp) throws CatchChatException {
		final ResponseListJSONImpl<Message> list = new ResponseListJSONImpl<Message>(resp);
		final JSONObject respJson = resp.asJSONObject();
		if (list.getStatusBoolean()) {
			try {
				final JSONArray messages = respJson.getJSONArray("messages");
				for (int i = 0, j = messages.length(); i < j; i++) {
					list.add(new MessageJSONImpl(messages.getJSONObject(i)));
				}
			} catch (JSONException e) {
				throw new CatchChatException(e);
			}
		}
		return list;
	}

	private void init(final JSONObject json) throws JSONException {
		// A message key without a sibling _id marks a wrapper, so parsing recurses into the inner
		// object. A bare message also has a message key holding its text, which is why _id is
		// checked too: {"message":{"_id":...}} is unwrapped, while {"_id":...,"message":"hi"} is
		// parsed in place.
		if (json.has("message") && !json.has("_id")) {
			init(json.getJSONObject("message"));
		} else {
			final String fromId = json.getString("from_id");
			final String fromUsername = json.getString("from_username");
			// Nickname and message text are optional and become empty strings when missing; the
			// other sender and message fields are required.
			final String fromNickname = json.optString("from_nickname");
			final String fromAvatar = json.getString("from_avatar");
			id = json.getString("_id");
			toId = json.getString("to_id");
			from = new UserJSONImpl(fromId, fromUsername, fromNickname, fromAvatar, null);
			attachment = json.getString("attachment");
			message = json.optString("message");
			type = Type.parseType(json.getString("type"));
			// The value is -1 when battery_level is missing or is not a number.
			batteryLevel = json.optDouble("battery_level", -1);
			// A location is set only when both coordinates are present; getDouble throws when a
			// present coordinate is not numeric.
			if (json.has("latitude") && json.has("longitude")) {
				final double latitude = json.getDouble("latitude"), longitude = json.getDouble("longitude");
				location = new GeoLocation(latitude, longitude);
			} else {
				location = null;
			}
			if (json.has("created_at")) {
				createdAt = ISO8601DateParser.parse(json.optString("created_at"));
			} else {
				// When created_at is missing, the time of parsing is used as the creation time.
				createdAt = new Date(System.currentTimeMillis());
			}
		}
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public User getFrom() {
		return from;
	}

	@Override
	public String getToId() {
		return toId;
	}

	@Override
	public double getBatteryLevel() {
		return batteryLevel;
	}

	@Override
	public String getAttachment() {
		return attachment;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public Type getType() {
		return type;
	}

	@Override
	public GeoLocation getLocation() {
		return location;
	}

	@Override
	public Date getCreatedAt() {
		return createdAt;
	}


}
