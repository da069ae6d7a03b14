/*
 * Empty token type; getTokenByLogin returns the separate model AccessToken instead.
 */
package briretor.chat.api;

public class AccessToken {
}
