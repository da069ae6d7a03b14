/*
 * Accessor pairs for a record holding an id, user and friend ids, a remarkedName, a blocked flag,
 * sendAt, createdAt and updatedAt dates, a link to one User, contactName, name and an int
 * position. The id setter is declared last, apart from its getter.
 */
package io.realm;

import briretor.chat.model.User;

import java.util.Date;

public interface FriendshipRealmProxyInterface {
    public long realmGet$id();
    public long realmGet$userId();
    public void realmSet$userId(long value);
    public long realmGet$friendId();
    public void realmSet$friendId(long value);
    public String realmGet$remarkedName();
    public void realmSet$remarkedName(String value);
    public boolean realmGet$blocked();
    public void realmSet$blocked(boolean value);
    public Date realmGet$sendAt();
    public void realmSet$sendAt(Date value);
    public Date realmGet$createdAt();
    public void realmSet$createdAt(Date value);
    public Date realmGet$updatedAt();
    public void realmSet$updatedAt(Date value);
    public User realmGet$friend();
    public void realmSet$friend(User value);
    public String realmGet$contactName();
    public void realmSet$contactName(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public int realmGet$position();
    public void realmSet$position(int value);
    public void realmSet$id(long value);
}
