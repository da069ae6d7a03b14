/*
 * Result of simple API calls: a boolean status and a token string.
 */
package briretor.chat.api;

public interface CatchChatResponse {

    public boolean getStatusBoolean();

    public String getToken();

}
