/*
 * Declares read, screenshot and report actions on chats and messages; reportMessage alone takes a
 * Long id.
 */
package briretor.chat.api.resource;

import briretor.chat.api.CatchChatException;
import briretor.chat.api.CatchChatResponse;

public interface ChatResources {

	CatchChatResponse markRead(String messageId) throws CatchChatException;

	CatchChatResponse notifyScreenshot(String chatId) throws CatchChatException;

	CatchChatResponse reportMessage(Long messageId) throws CatchChatException;

}
