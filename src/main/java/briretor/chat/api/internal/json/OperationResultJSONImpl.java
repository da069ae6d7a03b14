/*
 * Reads the integer status and message of an operation reply, taken from a nested result object
 * when one exists. This sits on top of the boolean status and token that the superclass has
 * already read from the top level of the body.
 */
package briretor.chat.api.internal.json;

import briretor.chat.api.CatchChatException;
import briretor.chat.api.OperationResult;
import briretor.chat.api.http.HttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

class OperationResultJSONImpl extends CatchChatResponseJSONImpl implements OperationResult {
	
	private String message;
	private int status;

	public OperationResultJSONImpl(HttpResponse resp) throws CatchChatException {
		super(resp);
		try {
			init(resp.asJSONObject());
		} catch (JSONException e) {
			throw new CatchChatException(e);
		}
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public String toString() {
		return "OperationResultJSONImpl{" +
				"statusBoolean=" + status +
				", message=" + message +
				'}';
	}

	private void init(final JSONObject _json) throws JSONException {
		final JSONObject json;
		// For {"result":{"status":1}} the status comes from the inner object; a missing status
		// gives 0 and a missing message gives an empty string.
		if (_json.has("result")) {
			json = _json.getJSONObject("result");
		} else {
			json = _json;
		}
		status = json.optInt("status");
		message = json.optString("message");
	}

	@Override
	public String getToken() {
		return null;
	}

}
