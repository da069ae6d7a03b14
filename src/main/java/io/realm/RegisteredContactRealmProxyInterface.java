/*
 * Accessor pairs for an id, a name and a single User link. The id and name setters are declared at
 * the end.
 */
package io.realm;

import briretor.chat.model.User;

public interface RegisteredContactRealmProxyInterface {
    public long realmGet$id();
    public String realmGet$name();
    public User realmGet$user();
    public void realmSet$user(User value);
    public void realmSet$id(long value);
    public void realmSet$name(String value);
}
