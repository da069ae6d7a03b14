/*
 * Declares user and friendship operations: adding, removing and reporting users, friend requests,
 * suggestions, messages, lookups by id or username, and uploading phone contacts. Each method
 * declares CatchChatException.
 */
package briretor.chat.api.resource;

import briretor.chat.api.CatchChatException;
import briretor.chat.api.CatchChatResponse;
import briretor.chat.api.Contacts;
import briretor.chat.api.Message;
import briretor.chat.api.PhoneContact;
import briretor.chat.api.ResponseList;
import briretor.chat.api.User;
import briretor.chat.api.UserSuggestion;

public interface UserResources {

	CatchChatResponse addFriend(String userId) throws CatchChatException;

	ResponseList<User> getFriendRequests() throws CatchChatException;

	ResponseList<Message> getMessages() throws CatchChatException;

	ResponseList<UserSuggestion> getUserSuggestions() throws CatchChatException;

	Contacts getUsersFriends() throws CatchChatException;

	CatchChatResponse removeFriend(String userId) throws CatchChatException;

	CatchChatResponse reportUser(String userId) throws CatchChatException;

	User requestOfficialFriend() throws CatchChatException;

	Message requestOfficialMedia(String type) throws CatchChatException;

	User showUser(String userId) throws CatchChatException;

	User showUserByUsername(String username) throws CatchChatException;

	/**
	 * Varargs, so ids may be passed one by one or as an array.
	 */
	ResponseList<User> showUsers(String... userIds) throws CatchChatException;

	/**
	 * Varargs like showUsers; the result is a list of users.
	 */
	ResponseList<User> uploadPhoneBook(PhoneContact... contacts) throws CatchChatException;

}
