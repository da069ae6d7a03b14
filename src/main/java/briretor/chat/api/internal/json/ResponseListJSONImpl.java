/*
 * An ArrayList that also carries a reply's status flag and token, read the same way as in
 * CatchChatResponseJSONImpl. The static list builders create it from the reply and then fill it
 * with parsed elements.
 */
package briretor.chat.api.internal.json;

import briretor.chat.api.CatchChatException;
import briretor.chat.api.ResponseList;
import briretor.chat.api.http.HttpResponse;

import java.util.ArrayList;

import org.json.JSONObject;

class ResponseListJSONImpl<T> extends ArrayList<T> implements ResponseList<T> {

	private static final long serialVersionUID = 6944332203306806154L;

	String token;
	boolean statusBoolean;

	/**
	 * This constructor only sets the initial capacity; status stays false and token null.
	 */
	public ResponseListJSONImpl(int size, HttpResponse res) {
		super(size);
	}

	ResponseListJSONImpl(final HttpResponse resp) {
		// An unreadable body is dropped here, so status is false and the list builders return an
		// empty list instead of throwing at this step.
		try {
			init(resp.asJSONObject());
		} catch (CatchChatException e) {

		}
	}

	private void init(JSONObject json) {
		statusBoolean = json.optBoolean("status");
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
