/*
 * Resolves the positions of a group cursor's account_id, name and sort_order columns, each -1 if
 * the cursor lacks it.
 */
package briretor.chat.model.indices;

import android.database.Cursor;

public class GroupCursorIndices {
    public final int account_id, name, sort_order;

    public GroupCursorIndices(final Cursor cur) {
        account_id = cur.getColumnIndex("account_id");
        name = cur.getColumnIndex("name");
        sort_order = cur.getColumnIndex("sort_order");
    }
}
