/*
 * Holds the status flag and optional token that every API reply carries, both read from the
 * reply's JSON body; the JSON subclasses inherit both fields.
 */
package briretor.chat.api.internal.json;

import briretor.chat.api.CatchChatException;
import briretor.chat.api.CatchChatResponse;
import briretor.chat.api.http.HttpResponse;

import org.json.JSONObject;

class CatchChatResponseJSONImpl implements CatchChatResponse {
	
	String token;
	boolean statusBoolean;
	
	CatchChatResponseJSONImpl() {
	}
	
	/**
	 * If the body cannot be read as JSON, the CatchChatException is dropped and the fields keep
	 * their defaults: status false and token null.
	 */
	CatchChatResponseJSONImpl(final HttpResponse resp) {
		try {
			init(resp.asJSONObject());
		} catch (CatchChatException e) {

		}
	}

	private void init(JSONObject json) {
		statusBoolean = json.optBoolean("status");
		// The null fallback makes a missing token come out as null rather than an empty string.
		token = json.optString("token", null);
	}
	
	@Override
    public String getToken() {
		return token;
	}
	
	@Override
    public boolean getStatusBoolean() {
		return statusBoolean;
	}

}
