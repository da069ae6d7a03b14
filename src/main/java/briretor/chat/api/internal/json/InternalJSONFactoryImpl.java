/*
 * Implements the factory without keeping any state: each method hands the response to a
 * constructor or a static list builder of the matching JSON class. List builders read the status
 * first and parse their array only when it is true. Single-object constructors parse the body
 * directly, without checking status.
 */
package briretor.chat.api.internal.json;

import briretor.chat.api.CatchChatException;
import briretor.chat.api.CatchChatResponse;
import briretor.chat.api.Contacts;
import briretor.chat.api.Group;
import briretor.chat.api.Message;
import briretor.chat.api.OperationResult;
import briretor.chat.api.ResponseList;
import briretor.chat.api.SupportStatus;
import briretor.chat.api.UploadToken;
import briretor.chat.api.User;
import briretor.chat.api.UserSuggestion;
import briretor.chat.api.conf.Configuration;
import briretor.chat.api.http.HttpResponse;

public class InternalJSONFactoryImpl implements InternalJSONFactory {

	public InternalJSONFactoryImpl(Configuration conf) {

	}

	@Override
	public OperationResult createOperationResult(HttpResponse resp) throws CatchChatException {
		return new OperationResultJSONImpl(resp);
	}

	@Override
	public CatchChatResponse createCatchChatResponse(final HttpResponse resp) throws CatchChatException {
		// This one never throws for an unreadable body; the constructor drops the error and
		// reports status false and token null.
		return new CatchChatResponseJSONImpl(resp);
	}

	@Override
    public User createUser(HttpResponse resp) throws CatchChatException {
		return new UserJSONImpl(resp);
	}

	@Override
    public ResponseList<User> createUsersList(HttpResponse resp) throws CatchChatException {
		// Parses the users array; every entry must have a username.
		return UserJSONImpl.createUsersList(resp);
	}

	@Override
    public ResponseList<UserSuggestion> createUserSuggestionsList(HttpResponse resp) throws CatchChatException {
		return UserSuggestionJSONImpl.createUserSuggestionsList(resp);
	}

	@Override
    public Contacts createContacts(HttpResponse resp) throws CatchChatException {
		// Contacts are parsed from contacts.contacts whatever the status flag says.
		return new ContactsJSONImpl(resp);
	}

	@Override
    public UploadToken createUploadToken(HttpResponse resp) throws CatchChatException {
		// Both attachment and token must be present, or CatchChatException is thrown.
		return new UploadTokenJSONImpl(resp);
	}


	@Override
    public ResponseList<Message> createMessagesList(HttpResponse resp) throws CatchChatException {
		return MessageJSONImpl.createMessagesList(resp);
	}

	@Override
    public Message createMessage(HttpResponse resp) throws CatchChatException {
		// Accepts a bare message object or one wrapped under a message key.
		return new MessageJSONImpl(resp);
	}

	@Override
	public ResponseList<User> createFriendsList(HttpResponse resp) throws CatchChatException {
		return UserJSONImpl.createFriendsList(resp);
	}

	@Override
	public ResponseList<Group> createGroupsList(HttpResponse resp) throws CatchChatException {
		return GroupJSONImpl.createGroupsList(resp);
	}

	@Override
	public SupportStatus createSupportStatus(HttpResponse resp) throws CatchChatException {
		// Fails with CatchChatException when the supported flag is missing.
		return new SupportStatusJSONImpl(resp);
	}

	@Override
	public ResponseList<User> createFriendRequestsList(HttpResponse resp) throws CatchChatException {
		return UserJSONImpl.createFriendRequestsList(resp);
	}

}
