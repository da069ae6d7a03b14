/*
 * Holds user id strings for a group, built either from ids passed in directly or from the ids of
 * an array of users, kept in array order.
 */
package briretor.chat.model;

import briretor.chat.api.IDs;
import briretor.chat.api.User;

public class ParcelableIDs implements IDs {
    private final String[] ids;

    ParcelableIDs(String... ids) {
        this.ids = ids;
    }

    public ParcelableIDs(User[] members) {
        ids = new String[members.length];
        for (int i = 0, j = members.length; i < j; i++) {
            ids[i] = members[i].getId();
        }
    }

    @Override
    public String[] getIDs() {
        return ids;
    }
}
