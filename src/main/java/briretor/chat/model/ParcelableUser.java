/*
 * Immutable user record that can be parcelled, and can be built from a Parcel, another User,
 * explicit values, a database row, a stored Android account, or a group's member rows. Static
 * factories cover the account-backed, group and id-only cases, and CREATOR lets Android rebuild
 * instances from the field order written by writeToParcel. Equality and hashing use the id alone,
 * so the other fields have no effect on set or map membership.
 */
package briretor.chat.model;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import briretor.chat.api.User;
import briretor.chat.model.indices.UserCursorIndices;
import briretor.chat.provider.CatchChatDataStore;

import java.util.Locale;

public class ParcelableUser implements User, Parcelable {
    private final String id, username, nickname, avatar, token, phoneNumber;

    /**
     * Reads the six strings in the same order writeToParcel writes them; both sides must change
     * together.
     */
    public ParcelableUser(Parcel source) {
        id = source.readString();
        username = source.readString();
        nickname = source.readString();
        avatar = source.readString();
        token = source.readString();
        phoneNumber = source.readString();
    }

    public ParcelableUser(User user) {
        id = user.getId();
        username = user.getUsername();
        nickname = user.getNickname();
        avatar = user.getAvatar();
        token = user.getToken();
        phoneNumber = user.getPhoneNumber();
    }

    public ParcelableUser(String id, String username, String nickname, String avatar, String token, String phoneNumber) {
        this.id = id;
        this.username = username;
        this.nickname = nickname;
        this.avatar = avatar;
        this.token = token;
        this.phoneNumber = phoneNumber;
    }


    /**
     * Reads the row at the cursor's current position, such as a group member row; the row has no
     * token or phone number, so both stay null.
     */
    public ParcelableUser(Cursor c, UserCursorIndices i) {
        id = c.getString(i.user_id);
        username = c.getString(i.username);
        nickname = c.getString(i.nickname);
        avatar = c.getString(i.avatar);
        token = null;
        phoneNumber = null;
    }


    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Only ParcelableUser instances can be equal, and then only by id.
        if (o == null || !(o instanceof ParcelableUser)) return false;
        final ParcelableUser user = (ParcelableUser) o;
        return id.equals(user.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "ParcelableUser{" +
                "id='" + id + '\'' +
                ", username='" + username + '\'' +
                ", nickname='" + nickname + '\'' +
                ", avatar='" + avatar + '\'' +
                ", token='" + token + '\'' +
                '}';
    }

    @Override
    public String getAvatar() {
        return avatar;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getNickname() {
        return nickname;
    }

    @Override
    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(id);
        dest.writeString(username);
        dest.writeString(nickname);
        dest.writeString(avatar);
        dest.writeString(token);
        dest.writeString(phoneNumber);
    }

    @Override
    public boolean getStatusBoolean() {
        return true;
    }

    /**
     * Returns null unless the account exists, has this app's account type and stores an id.
     * peekAuthToken returns the cached token without prompting, so the token may be null. A
     * missing nickname falls back to the account name, so an account named user1 with no nickname
     * gets nickname user1.
     */
    public static ParcelableUser createFromAccount(final Context context, final Account account) {
        if (account == null || !"briretor.chat.account".equals(account.type))
            return null;
        final AccountManager am = AccountManager.get(context);
        final String id = am.getUserData(account, "id");
        if (id == null) return null;
        final String username = account.name;
        String nickname = am.getUserData(account, "nickname");
        final String avatar = am.getUserData(account, "avatar");
        final String token = am.peekAuthToken(account, "briretor.chat.account:auth_token");
        final String phoneNumber = null;
        if (nickname == null) {
            nickname = username;
        }
        return new ParcelableUser(id, username, nickname, avatar, token, phoneNumber);
    }

    public static ParcelableUser[] createFromUsers(final User[] users) {
        if (users == null) return null;
        final ParcelableUser[] result = new ParcelableUser[users.length];
        for (int i = 0, j = users.length; i < j; i++) {
            result[i] = new ParcelableUser(users[i]);
        }
        return result;
    }

    /**
     * Loads the members of the group with the given order, sorted by member_order. Returns null
     * for a missing or foreign account, and an empty array when the query yields no cursor.
     */
    public static ParcelableUser[] createFromGroup(final Context context, final Account account, final int groupOrder) {
        if (account == null || !"briretor.chat.account".equals(account.type))
            return null;
        final AccountManager am = AccountManager.get(context);
        am.getUserData(account, "id");
        final ContentResolver cr = context.getContentResolver();
        // Locale.ROOT keeps the number in ASCII digits, so a groupOrder of 3 yields the clause
        // group_order = 3.
        final String where = String.format(Locale.ROOT, "%s = %d", "group_order", groupOrder);
        final Cursor c = cr.query(CatchChatDataStore.Groups.Members.CONTENT_URI,
                CatchChatDataStore.Groups.Members.COLUMNS, where, null, "member_order");
        if (c == null) return new ParcelableUser[0];
        final UserCursorIndices i = new UserCursorIndices(c);
        final ParcelableUser result[] = new ParcelableUser[c.getCount()];
        // Each row is reached by absolute position and becomes one user, and the cursor is closed
        // once all rows are read.
        for (int j = 0, k = result.length; j < k; j++) {
            c.moveToPosition(j);
            result[j] = new ParcelableUser(c, i);
        }
        c.close();
        return result;
    }

    /**
     * Builds placeholder users that hold only an id, with every other field null.
     */
    public static ParcelableUser[] createFromIds(final String[] ids) {
        final ParcelableUser[] users = new ParcelableUser[ids.length];
        for (int i = 0, j = ids.length; i < j; i++) {
            users[i] = new ParcelableUser(ids[i], null, null, null, null, null);
        }
        return users;
    }

    /**
     * Android's Parcel machinery looks up this static CREATOR field to rebuild users and arrays of
     * users.
     */
    public static final Creator<ParcelableUser> CREATOR = new ParcelableUserCreator();

    static class ParcelableUserCreator implements Creator<ParcelableUser> {

        @Override
        public ParcelableUser createFromParcel(Parcel source) {
            return new ParcelableUser(source);
        }

        @Override
        public ParcelableUser[] newArray(int size) {
            return new ParcelableUser[size];
        }
    }

    @Override
    public String getToken() {
        return token;
    }
}
