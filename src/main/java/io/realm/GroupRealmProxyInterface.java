/*
 * Accessor pairs for a record with an id, a name, an ownerId, createdAt and updatedAt dates, an
 * int position, and a RealmList of User under friends. The id setter comes last, apart from its
 * getter.
 */
package io.realm;

import briretor.chat.model.User;

import java.util.Date;

public interface GroupRealmProxyInterface {
    public long realmGet$id();
    public String realmGet$name();
    public void realmSet$name(String value);
    public long realmGet$ownerId();
    public void realmSet$ownerId(long value);
    public Date realmGet$createdAt();
    public void realmSet$createdAt(Date value);
    public Date realmGet$updatedAt();
    public void realmSet$updatedAt(Date value);
    public int realmGet$position();
    public void realmSet$position(int value);
    public RealmList<User> realmGet$friends();
    public void realmSet$friends(RealmList<User> value);
    public void realmSet$id(long value);
}
