/*
 * Extends a parsed user with a mutual count and a list of mutual names, and builds suggestion
 * lists from the users array of a reply.
 */
package briretor.chat.api.internal.json;

import briretor.chat.api.CatchChatException;
import briretor.chat.api.ResponseList;
import briretor.chat.api.UserSuggestion;
import briretor.chat.api.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class UserSuggestionJSONImpl extends UserJSONImpl implements UserSuggestion {

	private int mutual;
	private String[] mutualNames;

	UserSuggestionJSONImpl(final JSONObject json) throws CatchChatException {
		// super(json) first fills the user fields. Then this class's own private init, which does
		// not override the parent's, reads mutual and mutual_names from the same object.
		super(json);
		try {
			init(json);
		} catch (JSONException e) {
			throw new CatchChatException(e);
		}
	}

	UserSuggestionJSONImpl(final HttpResponse resp) throws CatchChatException {
		// The parent may unwrap a user key, but this init reads mutual and mutual_names only from
		// the top level of the body.
		super(resp);
		try {
			init(resp.asJSONObject());
		} catch (JSONException e) {
			throw new CatchChatException(e);
		}
	}

	public static ResponseList<UserSuggestion> createUserSuggestionsList(final HttpResponse resp) throws CatchChatException {
		// When status is false, an empty list is returned; each element must carry username,
		// mutual and mutual_names, or the whole call throws.
		final ResponseListJSONImpl<UserSuggestion> list = new ResponseListJSONImpl<UserSuggestion>(resp);
		final JSONObject respJson = resp.asJSONObject();
		if (list.getStatusBoolean()) {
			try {
				final JSONArray users = respJson.getJSONArray("users");
				for (int i = 0, j = users.length(); i < j; i++) {
					list.add(new UserSuggestionJSONImpl(users.getJSONObject(i)));
				}
			} catch (JSONException e) {
				throw new CatchChatException(e);
			}
		}
		return list;
	}

	private void init(final JSONObject json) throws JSONException {
		// Both keys are required. For example, {"mutual":2,"mutual_names":["a","b"]} gives mutual
		// 2 and a two-element array, and nothing checks that the count matches the array length.
		mutual = json.getInt("mutual");
		final JSONArray mutualNamesJSON = json.getJSONArray("mutual_names");
		mutualNames = new String[mutualNamesJSON.length()];
		for (int i = 0, j = mutualNamesJSON.length(); i < j; i++) {
			mutualNames[i] = mutualNamesJSON.getString(i);
		}
	}

	@Override
	public int getMutual() {
		return mutual;
	}

	@Override
	public String[] getMutualNames() {
		// Returns the internal array itself, not a copy.
		return mutualNames;
	}

}
