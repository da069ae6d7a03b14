/*
 * A ResponseList of users, which the JSON factory builds for getUsersFriends.
 */
package briretor.chat.api;

public interface Contacts extends ResponseList<User> {
}
