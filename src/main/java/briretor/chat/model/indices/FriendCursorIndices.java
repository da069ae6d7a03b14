/*
 * Resolves column positions for friend rows, adding the blocked and sort_order columns to the
 * inherited user columns.
 */
package briretor.chat.model.indices;

import android.database.Cursor;

public class FriendCursorIndices extends UserCursorIndices {
    public final int blocked, sort_order;

    public FriendCursorIndices(final Cursor cursor) {
        super(cursor);
        blocked = cursor.getColumnIndex("blocked");
        sort_order = cursor.getColumnIndex("sort_order");
    }
}
