/*
 * Reads a required boolean supported flag and an optional message from a reply body.
 */
package briretor.chat.api.internal.json;

import briretor.chat.api.CatchChatException;
import briretor.chat.api.SupportStatus;
import briretor.chat.api.http.HttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportStatusJSONImpl extends CatchChatResponseJSONImpl implements SupportStatus {

	private boolean isSupported;
	private String message;

	/**
	 * The superclass no-argument constructor runs, so the reply's status and token are not read.
	 */
	public SupportStatusJSONImpl(HttpResponse resp) throws CatchChatException {
		try {
			init(resp.asJSONObject());
		} catch (JSONException e) {
			throw new CatchChatException(e);
		}
	}

	private void init(JSONObject json) throws JSONException {
		// getBoolean throws JSONException when supported is missing or not a boolean, and the
		// constructor turns that into CatchChatException; a missing message becomes an empty
		// string.
		isSupported = json.getBoolean("supported");
		message = json.optString("message");
	}

	@Override
	public boolean isSupported() {
		return isSupported;
	}

	@Override
	public String getMessage() {
		return message;
	}

}
