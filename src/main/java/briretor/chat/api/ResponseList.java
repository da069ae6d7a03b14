/*
 * A list of typed items that also carries the chat response contract.
 */
package briretor.chat.api;

import java.util.List;

public interface ResponseList<T> extends CatchChatResponse, List<T> {
}
