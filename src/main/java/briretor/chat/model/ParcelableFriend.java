/*
 * A parcelable user that also carries a blocked flag and a sort order, read either from a friends
 * cursor or from a parcel.
 */
package briretor.chat.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import briretor.chat.model.indices.FriendCursorIndices;

public class ParcelableFriend extends ParcelableUser {

    public static final Parcelable.Creator<ParcelableFriend> CREATOR = new ParcelableFriendCreator();
    private final boolean blocked;
    private final int sortOrder;

    public ParcelableFriend(Parcel source) {
        super(source);
        // These fields are read after the superclass's, in the same order writeToParcel writes
        // them, so a change on one side needs the same change on the other.
        blocked = source.readInt() == 1;
        sortOrder = source.readInt();
    }

    public ParcelableFriend(Cursor c, FriendCursorIndices i) {
        super(c, i);
        // A friend counts as blocked only when the column is exactly 1; any other value reads as
        // not blocked.
        blocked = c.getInt(i.blocked) == 1;
        sortOrder = c.getInt(i.sort_order);
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public boolean isBlocked() {
        return blocked;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The boolean is written as an int, 1 or 0, which the parcel constructor reads back.
        dest.writeInt(blocked ? 1 : 0);
        dest.writeInt(sortOrder);
    }

    @SuppressWarnings("WeakerAccess")
    static class ParcelableFriendCreator implements Parcelable.Creator<ParcelableFriend> {
        @Override
        public ParcelableFriend createFromParcel(Parcel source) {
            return new ParcelableFriend(source);
        }

        @Override
        public ParcelableFriend[] newArray(int size) {
            return new ParcelableFriend[size];
        }
    }
}
