/*
 * Reads the attachment and token strings of an upload reply; it does not implement the status and
 * token base shared by the other replies.
 */
package briretor.chat.api.internal.json;

import briretor.chat.api.CatchChatException;
import briretor.chat.api.UploadToken;
import briretor.chat.api.http.HttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadTokenJSONImpl implements UploadToken {
	private String attachment;
	private String token;

	public UploadTokenJSONImpl(HttpResponse resp) throws CatchChatException {
		try {
			init(resp.asJSONObject());
		} catch (JSONException e) {
			throw new CatchChatException(e);
		}
	}

	@Override
	public String getAttachment() {
		return attachment;
	}


	@Override
	public String getToken() {
		return token;
	}

	private void init(JSONObject json) throws JSONException {
		// Both keys are required; if either is missing, JSONException is thrown and the
		// constructor rethrows it as CatchChatException.
		attachment = json.getString("attachment");
		token = json.getString("token");
	}

}
