/*
 * Accessor pairs for a record holding an id, user and friend ids, two String fields (state and
 * stateString), createdAt and updatedAt dates, and a link to one User. The id setter is declared
 * apart from its getter, at the end of the interface.
 */
package io.realm;

import briretor.chat.model.User;

import java.util.Date;

public interface FriendRequestRealmProxyInterface {
    public long realmGet$id();
    public long realmGet$userId();
    public void realmSet$userId(long value);
    public long realmGet$friendId();
    public void realmSet$friendId(long value);
    public String realmGet$state();
    public void realmSet$state(String value);
    public Date realmGet$createdAt();
    public void realmSet$createdAt(Date value);
    public Date realmGet$updatedAt();
    public void realmSet$updatedAt(Date value);
    public User realmGet$friend();
    public void realmSet$friend(User value);
    public String realmGet$stateString();
    public void realmSet$stateString(String value);
    public void realmSet$id(long value);
}
