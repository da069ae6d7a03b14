/*
 * A single get and set pair for a String field called name.
 */
package io.realm;

public interface CommonFriendNameRealmProxyInterface {
    public String realmGet$name();
    public void realmSet$name(String value);
}
