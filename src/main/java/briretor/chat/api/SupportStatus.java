/*
 * A chat response that reports whether something is supported, with a message.
 */
package briretor.chat.api;

public interface SupportStatus extends CatchChatResponse {

    boolean isSupported();

    String getMessage();
}
