/*
 * Accessor pairs for a record with an id, name, several String profile fields, a boolean
 * mobileVerified flag, state and stateString, and a list of CommonFriendName objects. The setters
 * for id and name are declared last, apart from their getters.
 */
package io.realm;

import briretor.chat.model.CommonFriendName;

public interface FriendSuggestionRealmProxyInterface {
    public long realmGet$id();
    public String realmGet$name();
    public String realmGet$avatarUrl();
    public void realmSet$avatarUrl(String value);
    public String realmGet$username();
    public void realmSet$username(String value);
    public String realmGet$nickname();
    public void realmSet$nickname(String value);
    public String realmGet$mobile();
    public void realmSet$mobile(String value);
    public String realmGet$phoneCode();
    public void realmSet$phoneCode(String value);
    public boolean realmGet$mobileVerified();
    public void realmSet$mobileVerified(boolean value);
    public String realmGet$state();
    public void realmSet$state(String value);
    public String realmGet$stateString();
    public void realmSet$stateString(String value);
    /**
     * This field holds a RealmList, so it can link to many CommonFriendName objects rather than
     * just one.
     */
    public RealmList<CommonFriendName> realmGet$commonFriendNames();
    public void realmSet$commonFriendNames(RealmList<CommonFriendName> value);
    public void realmSet$id(long value);
    public void realmSet$name(String value);
}
