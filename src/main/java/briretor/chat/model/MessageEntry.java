/*
 * Mutable holder for one sender's details and their message count.
 */
package briretor.chat.model;

public class MessageEntry {

    public int messageCount;

    public String senderName;

    public String senderNickname;

    public String senderAvatar;

    public long senderId;

}
