/*
 * Builds a list of users from the array at contacts.contacts in a reply, after the superclass
 * constructor has read the status and token from the same body.
 */
package briretor.chat.api.internal.json;

import briretor.chat.api.CatchChatException;
import briretor.chat.api.Contacts;
import briretor.chat.api.User;
import briretor.chat.api.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsJSONImpl extends ResponseListJSONImpl<User> implements Contacts {

	ContactsJSONImpl(HttpResponse resp) throws CatchChatException {
		super(resp);
		try {
			init(resp.asJSONObject());
		} catch (JSONException e) {
			throw new CatchChatException(e);
		}
	}

	/**
	 * A missing contacts object or array raises JSONException, which the constructor rethrows as
	 * CatchChatException; the status flag is not consulted first.
	 */
	private void init(JSONObject json) throws JSONException, CatchChatException {
		final JSONObject contactsInfo = json.getJSONObject("contacts");
		final JSONArray contactsArray = contactsInfo.getJSONArray("contacts");
		for (int i = 0, j = contactsArray.length(); i < j; i++) {
			add(new UserJSONImpl(contactsArray.getJSONObject(i)));
		}
	}
}
