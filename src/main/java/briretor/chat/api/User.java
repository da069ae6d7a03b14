/*
 * A chat response that describes a user: ID, username, nickname, phone number and avatar.
 */
package briretor.chat.api;

public interface User extends CatchChatResponse {

    String getId();

    String getUsername();

    String getNickname();

    String getPhoneNumber();

    String getAvatar();
}
