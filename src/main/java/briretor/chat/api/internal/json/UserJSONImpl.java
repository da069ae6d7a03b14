/*
 * Holds a user profile read from JSON, either bare or wrapped under a user key. Instances come
 * from a full reply, from one element of a list array, or directly from field values, as
 * MessageJSONImpl does for message senders. Three static builders make user lists from the users,
 * friends or requests arrays of a reply. Each builder reads the status through
 * ResponseListJSONImpl and parses its array only when that status is true.
 */
package briretor.chat.api.internal.json;

import briretor.chat.api.CatchChatException;
import briretor.chat.api.ResponseList;
import briretor.chat.api.User;
import briretor.chat.api.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class UserJSONImpl extends CatchChatResponseJSONImpl implements User {
	private String id;
	private String username;
	private String nickname;
	private String avatar;
	/**
	 * This field hides the inherited token, so getToken reports the token found inside the user
	 * object, not the one the superclass read.
	 */
	private String token;
	private String phoneNumber;

	UserJSONImpl(final HttpResponse resp) throws CatchChatException {
		// super(resp) reads status and the top-level token first, then init parses the same body
		// again for the user fields.
		super(resp);
		try {
			init(resp.asJSONObject());
		} catch (JSONException e) {
			throw new CatchChatException(e);
		}
	}

	/**
	 * phoneNumber is not set by this constructor and stays null.
	 */
	UserJSONImpl(String id, String username, String nickname, String avatar, String token) {
		this.id = id;
		this.username = username;
		this.nickname = nickname;
		this.avatar = avatar;
		this.token = token;
	}

	/**
	 * The superclass no-argument constructor runs here, so list elements keep status false.
	 */
	UserJSONImpl(JSONObject json) throws CatchChatException {
		try {
			init(json);
		} catch (JSONException e) {
			throw new CatchChatException(e);
		}
	}

	/**
	 * When status is false, the users array is not read and an empty list is returned; one entry
	 * without a username fails the whole list.
	 */
	public static ResponseList<User> createUsersList(HttpResponse resp) throws CatchChatException {
		final ResponseListJSONImpl<User> list = new ResponseListJSONImpl<User>(resp);
		final JSONObject respJson = resp.asJSONObject();
		if (list.getStatusBoolean()) {
			try {
				final JSONArray users = respJson.getJSONArray("users");
				for (int i = 0, j = users.length(); i < j; i++) {
					list.add(new UserJSONImpl(users.getJSONObject(i)));
				}
			} catch (JSONException e) {
				throw new CatchChatException(e);
			}
		}
		return list;
	}

	/**
	 * Same pattern as createUsersList, but it reads the friends array.
	 */
	public static ResponseList<User> createFriendsList(HttpResponse resp) throws CatchChatException {
		final ResponseListJSONImpl<User> list = new ResponseListJSONImpl<User>(resp);
		final JSONObject respJson = resp.asJSONObject();
		if (list.getStatusBoolean()) {
			try {
				final JSONArray users = respJson.getJSONArray("friends");
				for (int i = 0, j = users.length(); i < j; i++) {
					list.add(new UserJSONImpl(users.getJSONObject(i)));
				}
			} catch (JSONException e) {
				throw new CatchChatException(e);
			}
		}
		return list;
	}

	/**
	 * Same pattern as createUsersList, but it reads the requests array.
	 */
	public static ResponseList<User> createFriendRequestsList(HttpResponse resp) throws CatchChatException {
		final ResponseListJSONImpl<User> list = new ResponseListJSONImpl<User>(resp);
		final JSONObject respJson = resp.asJSONObject();
		if (list.getStatusBoolean()) {
			try {
				final JSONArray users = respJson.getJSONArray("requests");
				for (int i = 0, j = users.length(); i < j; i++) {
					list.add(new UserJSONImpl(users.getJSONObject(i)));
				}
			} catch (JSONException e) {
				throw new CatchChatException(e);
			}
		}
		return list;
	}

	@Override
	public String toString() {
		return "UserJSONImpl{" +
				"id='" + id + '\'' +
				", nickname='" + nickname + '\'' +
				", username='" + username + '\'' +
				", avatar='" + avatar + '\'' +
				", token='" + token + '\'' +
				'}';
	}

	@Override
	public String getAvatar() {
		return avatar;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getUsername() {
		return username;
	}

	@Override
	public String getNickname() {
		return nickname;
	}

	@Override
	public String getPhoneNumber() {
		return phoneNumber;
	}

	@Override
	public String getToken() {
		return token;
	}

	private void init(JSONObject json) throws JSONException {
		// {"user":{...}} is unwrapped one level before the fields are read.
		if (json.has("user")) {
			init(json.optJSONObject("user"));
		} else {
			// username is the only required field. A missing _id becomes an empty string, and the
			// other fields become null.
			id = json.optString("_id");
			username = json.getString("username");
			nickname = json.optString("nickname", null);
			avatar = json.optString("avatar", null);
			token = json.optString("token", null);
			phoneNumber = json.optString("phone_number", null);
		}
	}

}
