/*
 * Holds one friend request as a Realm-stored row that is also bound to JSON through LoganSquare
 * annotations. The annotation names are the keys the generated mapper reads and writes, and id
 * serves as the Realm primary key. The accessors simply get and set the fields, and State gathers
 * the string values used for the request state.
 */
package briretor.chat.model;

import briretor.chat.model.util.ISO8601DateConverter;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

@JsonObject
public class FriendRequest extends RealmObject {
    /**
     * Read and written as ISO 8601 text through the converter in both directions, and stored here
     * as a Date.
     */
    @JsonField(name = "created_at", typeConverter = ISO8601DateConverter.class)
    private Date createdAt;
    /**
     * The other user's full record, kept as a linked Realm object and written as a nested JSON
     * object.
     */
    @JsonField(name = "friend")
    private User friend;
    @JsonField(name = "friend_id")
    private long friendId;
    /**
     * Realm keeps this value unique among stored FriendRequest rows. Because it is a primitive, a
     * JSON document without "id" leaves it at 0.
     */
    @PrimaryKey
    @JsonField(name = "id")
    private long id;
    /**
     * Kept exactly as received. The values in State are not checked against it here.
     */
    @JsonField(name = "state")
    private String state;
    @JsonField(name = "state_string")
    private String stateString;
    @JsonField(name = "updated_at", typeConverter = ISO8601DateConverter.class)
    private Date updatedAt;
    @JsonField(name = "user_id")
    private long userId;

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public User getFriend() {
        return friend;
    }

    public void setFriend(User friend) {
        this.friend = friend;
    }

    public long getFriendId() {
        return friendId;
    }

    public void setFriendId(long friendId) {
        this.friendId = friendId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }


    /**
     * Fields declared in an annotation type are implicitly public static final, so these are plain
     * string constants read as FriendRequest.State.PENDING and so on.
     */
    public @interface State {
        public static final String PENDING = "pending";
        public static final String ACCEPTED = "accepted";
        public static final String REJECTED = "rejected";
        public static final String BLOCKED = "blocked";
    }
}
