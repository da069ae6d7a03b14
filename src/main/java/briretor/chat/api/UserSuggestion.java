/*
 * A suggested user, with the names and count of mutual contacts.
 */
package briretor.chat.api;

public interface UserSuggestion extends User {

    String[] getMutualNames();

    int getMutual();
}
