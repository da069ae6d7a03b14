/*
 * Holds one friend suggestion as a Realm-stored row that LoganSquare can also fill from JSON and
 * write back. The annotation names give the JSON keys, and id is the Realm primary key. Its
 * common_friend_names field is a RealmList of CommonFriendName, read and written through that
 * class's ListConverter rather than field by field. The remaining members are direct getters and
 * setters with no checks.
 */
package briretor.chat.model;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

@JsonObject
public class FriendSuggestion extends RealmObject {
    @JsonField(name = "avatar_url")
    private String avatarUrl;
    /**
     * Stored as a RealmList so Realm can persist the entries with the suggestion. JSON goes
     * through the named converter in both directions.
     */
    @JsonField(name = "common_friend_names", typeConverter = CommonFriendName.ListConverter.class)
    private RealmList<CommonFriendName> commonFriendNames;
    /**
     * Realm keeps this unique across stored suggestions. A suggestion parsed without "id" keeps
     * the primitive default of 0.
     */
    @JsonField(name = "id")
    @PrimaryKey
    private long id;
    @JsonField(name = "mobile")
    private String mobile;
    /**
     * Primitive flag, so it is false until set, and the mapper always writes it.
     */
    @JsonField(name = "mobile_verified")
    private boolean mobileVerified;
    @JsonField(name = "name")
    private String name;
    @JsonField(name = "nickname")
    private String nickname;
    @JsonField(name = "phone_code")
    private String phoneCode;
    /**
     * Free text as received. Unlike FriendRequest, this class declares no constants for its
     * values.
     */
    @JsonField(name = "state")
    private String state;
    @JsonField(name = "state_string")
    private String stateString;
    @JsonField(name = "username")
    private String username;

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public RealmList<CommonFriendName> getCommonFriendNames() {
        return commonFriendNames;
    }

    public void setCommonFriendNames(RealmList<CommonFriendName> commonFriendNames) {
        this.commonFriendNames = commonFriendNames;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public void setPhoneCode(String phoneCode) {
        this.phoneCode = phoneCode;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getStateString() {
        return stateString;
    }

    public void setStateString(String stateString) {
        this.stateString = stateString;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Uses the "is" prefix because the field is a boolean, and the mapper calls this name when
     * writing mobile_verified.
     */
    public boolean isMobileVerified() {
        return mobileVerified;
    }

    public void setMobileVerified(boolean mobileVerified) {
        this.mobileVerified = mobileVerified;
    }
}
