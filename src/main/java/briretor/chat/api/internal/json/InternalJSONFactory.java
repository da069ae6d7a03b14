/*
 * Declares one factory method per kind of API reply. Each method takes a raw HttpResponse and
 * returns a parsed object or list, and reports parse failures as CatchChatException.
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
import briretor.chat.api.http.HttpResponse;

public interface InternalJSONFactory {

	/**
	 * In InternalJSONFactoryImpl this yields only the status flag and token shared by all replies.
	 */
	CatchChatResponse createCatchChatResponse(HttpResponse resp) throws CatchChatException;

	Contacts createContacts(HttpResponse resp) throws CatchChatException;

	/**
	 * In InternalJSONFactoryImpl the three user-list methods differ only in the array they read:
	 * requests, friends or users.
	 */
	ResponseList<User> createFriendRequestsList(HttpResponse resp) throws CatchChatException;

	ResponseList<User> createFriendsList(HttpResponse resp) throws CatchChatException;

	ResponseList<Group> createGroupsList(HttpResponse resp) throws CatchChatException;

	Message createMessage(HttpResponse resp) throws CatchChatException;

	ResponseList<Message> createMessagesList(HttpResponse resp) throws CatchChatException;

	OperationResult createOperationResult(HttpResponse resp) throws CatchChatException;

	SupportStatus createSupportStatus(HttpResponse resp) throws CatchChatException;

	UploadToken createUploadToken(HttpResponse resp) throws CatchChatException;

	User createUser(HttpResponse resp) throws CatchChatException;

	/**
	 * Each element also carries a mutual count and mutual names in addition to the user fields.
	 */
	ResponseList<UserSuggestion> createUserSuggestionsList(HttpResponse resp) throws CatchChatException;

	ResponseList<User> createUsersList(HttpResponse resp) throws CatchChatException;

}
