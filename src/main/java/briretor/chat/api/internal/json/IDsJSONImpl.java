/*
 * Copies a JSON array of ID strings into a String array of the same length and order.
 */
package briretor.chat.api.internal.json;

import briretor.chat.api.CatchChatException;
import briretor.chat.api.IDs;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

public class IDsJSONImpl implements IDs {
	private String[] ids;
	
	IDsJSONImpl(final JSONArray array) throws CatchChatException {
		try {
			init(array);
		} catch (JSONException e) {
			throw new CatchChatException(e);
		}
	}

	@Override
	public String toString() {
		return "IDsJSONImpl{" +
				"ids=" + Arrays.toString(ids) +
				'}';
	}

	private void init(JSONArray array) throws JSONException {
		// An empty JSON array yields a zero-length array rather than null.
		ids = new String[array.length()];
		for (int i = 0, j = array.length(); i < j; i++) {
			ids[i] = array.getString(i);
		}
	}
	
	@Override
	public String[] getIDs() {
		return ids;
	}
}
