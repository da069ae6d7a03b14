/*
 * A chat response that describes a group by its name and its member IDs.
 */
package briretor.chat.api;

public interface Group extends CatchChatResponse {

    String getName();

    IDs getMemberIDs();
}
