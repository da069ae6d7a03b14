/*
 * Parses a group (its name and the IDs of its member users) from JSON, and builds group lists from
 * the groups array of a reply.
 */
package briretor.chat.api.internal.json;

import briretor.chat.api.CatchChatException;
import briretor.chat.api.Group;
import briretor.chat.api.IDs;
import briretor.chat.api.ResponseList;
import briretor.chat.api.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GroupJSONImpl extends CatchChatResponseJSONImpl implements Group {

	private String name;
	private IDs ids;

	/**
	 * The superclass no-argument constructor runs here, so status and token are not read from this
	 * reply and keep their defaults.
	 */
	GroupJSONImpl(final HttpResponse resp) throws CatchChatException {
		try {
			init(resp.asJSONObject());
		} catch (JSONException e) {
			throw new CatchChatException(e);
		}

	}
	
	GroupJSONImpl(final JSONObject json) throws CatchChatException {
		try {
			init(json);
		} catch (JSONException e) {
			throw new CatchChatException(e);
		}
	}

	/**
	 * Status is read first; when it is false, the groups array is never touched and an empty list
	 * carrying that status is returned. One entry without name or users makes the whole call
	 * throw.
	 */
	public static ResponseList<Group> createGroupsList(final HttpResponse resp) throws CatchChatException {
		final ResponseListJSONImpl<Group> list = new ResponseListJSONImpl<Group>(resp);
		final JSONObject respJson = resp.asJSONObject();
		if (list.getStatusBoolean()) {
			try {
				final JSONArray groups = respJson.getJSONArray("groups");
				for (int i = 0, j = groups.length(); i < j; i++) {
					list.add(new GroupJSONImpl(groups.getJSONObject(i)));
				}
			} catch (JSONException e) {
				throw new CatchChatException(e);
			}
		}
		return list;
	}

	@Override
	public String toString() {
		return "GroupJSONImpl{" +
				"name='" + name + '\'' +
				", ids=" + ids +
				'}';
	}

	/**
	 * Both keys are required: getString and getJSONArray throw JSONException when they are
	 * missing, and each constructor wraps that in CatchChatException.
	 */
	private void init(JSONObject json) throws JSONException, CatchChatException {
		name = json.getString("name");
		ids = new IDsJSONImpl(json.getJSONArray("users"));
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IDs getMemberIDs() {
		return ids;
	}
}
