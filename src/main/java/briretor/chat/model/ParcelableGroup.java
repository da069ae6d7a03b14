/*
 * Rebuilds chat groups from the local group members table, where each row is one member tagged
 * with its group's order and name. The static readers query that table for an account, then fold
 * consecutive rows that share a group order into one group holding its members and their ids.
 * fromGroupOrder reuses the same folding to return a single group. Groups built here carry no
 * token and always report a true status.
 */
package briretor.chat.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import briretor.chat.api.Group;
import briretor.chat.model.indices.GroupMemberCursorIndices;
import briretor.chat.provider.CatchChatDataStore;

import java.util.ArrayList;
import java.util.Locale;

public class ParcelableGroup implements Group {

    private final String name;
    private final int groupOrder;
    private final ParcelableUser[] members;
    private final ParcelableIDs ids;

    ParcelableGroup(String name, int groupOrder, ParcelableUser[] members) {
        this.name = name;
        this.groupOrder = groupOrder;
        this.members = members;
        // Member ids are derived once, at construction, in member order.
        ids = new ParcelableIDs(members);
    }

    @Nullable
    @WorkerThread
    public static ParcelableGroup[] fromGroupMembers(Context context, String accountId) {
        final ContentResolver cr = context.getContentResolver();
        final String where = String.format(Locale.ROOT, "%s = ?", "account_id");
        final String[] whereArgs = new String[]{accountId};
        final Cursor c = cr.query(CatchChatDataStore.Groups.Members.CONTENT_URI, CatchChatDataStore.Groups.Members.COLUMNS,
                where, whereArgs, CatchChatDataStore.Groups.Members.DEFAULT_SORT_ORDER);
        // A null cursor from the resolver becomes a null result, while a query that returns no
        // rows gives an empty array.
        if (c == null) return null;
        try {
            final GroupMemberCursorIndices i = new GroupMemberCursorIndices(c);
            return fromGroupMembers(c, i);
        } finally {
            c.close();
        }
    }

    // Rows are expected sorted by group order; consecutive rows with the same order form one group
    public static ParcelableGroup[] fromGroupMembers(Cursor cursor, GroupMemberCursorIndices indices) {
        final ArrayList<ParcelableGroup> groupsList = new ArrayList<>();
        // The value -1 marks that no group has started yet, so the first row never flushes an
        // empty group.
        int currentGroupOrder = -1;
        String currentGroupName = null;
        final ArrayList<ParcelableUser> tempUsers = new ArrayList<>();
        while (cursor.moveToNext()) {
            int groupOrder = cursor.getInt(indices.group_order);
            String groupName = cursor.getString(indices.group_name);
            // A change of order closes the previous group. For example, orders 0, 0, 1 give group
            // 0 with two members and group 1 with one. Rows with the same order that are not
            // adjacent end up as separate groups.
            if (groupOrder != currentGroupOrder) {
                if (currentGroupOrder != -1) {
                    ParcelableUser[] members = tempUsers.toArray(new ParcelableUser[tempUsers.size()]);
                    groupsList.add(new ParcelableGroup(currentGroupName, currentGroupOrder, members));
                }
                tempUsers.clear();
            }
            tempUsers.add(new ParcelableUser(cursor, indices));
            currentGroupOrder = groupOrder;
            currentGroupName = groupName;
        }
        // The last group is flushed after the loop, because no further row comes along to trigger
        // it.
        if (currentGroupOrder != -1) {
            ParcelableUser[] members = tempUsers.toArray(new ParcelableUser[tempUsers.size()]);
            groupsList.add(new ParcelableGroup(currentGroupName, currentGroupOrder, members));
        }
        return groupsList.toArray(new ParcelableGroup[groupsList.size()]);
    }

    @Nullable
    @WorkerThread
    public static ParcelableGroup fromGroupOrder(Context context, String accountId, int groupOrder) {
        final ContentResolver cr = context.getContentResolver();
        // The group order is formatted into the SQL, and only the account id is bound.
        final String where = String.format(Locale.ROOT, "%s = ? AND %s = %d", "account_id", "group_order", groupOrder);
        final String[] whereArgs = new String[]{accountId};
        final Cursor c = cr.query(CatchChatDataStore.Groups.Members.CONTENT_URI, CatchChatDataStore.Groups.Members.COLUMNS,
                where, whereArgs, CatchChatDataStore.Groups.Members.DEFAULT_SORT_ORDER);
        if (c == null) return null;
        try {
            final GroupMemberCursorIndices i = new GroupMemberCursorIndices(c);
            ParcelableGroup[] groups = fromGroupMembers(c, i);
            // Only one group order is selected, so the first group is the whole result. With no
            // rows, the code falls through to null after the cursor is closed.
            if (groups.length > 0) return groups[0];
        } finally {
            c.close();
        }
        return null;
    }

    public int getGroupOrder() {
        return groupOrder;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ParcelableIDs getMemberIDs() {
        return ids;
    }

    @Override
    public String getToken() {
        return null;
    }

    public ParcelableUser[] getMembers() {
        return members;
    }

    @Override
    public boolean getStatusBoolean() {
        return true;
    }
}
