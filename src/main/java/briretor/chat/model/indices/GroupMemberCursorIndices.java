/*
 * Resolves column positions for group-member rows, adding group_name, group_order and member_order
 * to the inherited user columns read by ParcelableUser.
 */
package briretor.chat.model.indices;

import android.database.Cursor;

public class GroupMemberCursorIndices extends UserCursorIndices {
    public final int group_name, group_order, member_order;

    public GroupMemberCursorIndices(final Cursor cursor) {
        super(cursor);
        group_name = cursor.getColumnIndex("group_name");
        group_order = cursor.getColumnIndex("group_order");
        member_order = cursor.getColumnIndex("member_order");
    }
}
