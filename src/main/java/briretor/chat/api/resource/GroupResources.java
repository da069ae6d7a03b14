/*
 * Declares reading the user's groups as a ResponseList and saving an array of groups in one call.
 */
package briretor.chat.api.resource;

import briretor.chat.api.CatchChatException;
import briretor.chat.api.CatchChatResponse;
import briretor.chat.api.Group;
import briretor.chat.api.ResponseList;

public interface GroupResources {

	ResponseList<Group> getGroups() throws CatchChatException;

	CatchChatResponse saveGroups(Group[] groups) throws CatchChatException;

}
