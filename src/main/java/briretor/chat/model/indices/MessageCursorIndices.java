/*
 * Resolves the column positions once per cursor, so ParcelableMessage's cursor constructor can
 * read each row by index instead of looking up column names again for every row.
 */
package briretor.chat.model.indices;

import android.database.Cursor;

public class MessageCursorIndices {

    public final int message_id, account_id, from_id, from_username, from_nickname, from_avatar,
            attachment, message, type, location, timestamp, battery_level;

    /**
     * getColumnIndex returns -1 for any column the cursor lacks, so each field holds either a
     * valid position or -1.
     */
    public MessageCursorIndices(final Cursor c) {
        message_id = c.getColumnIndex("message_id");
        account_id = c.getColumnIndex("account_id");
        from_id = c.getColumnIndex("from_id");
        from_username = c.getColumnIndex("from_username");
        from_nickname = c.getColumnIndex("from_nickname");
        from_avatar = c.getColumnIndex("from_avatar");
        attachment = c.getColumnIndex("attachment");
        message = c.getColumnIndex("message");
        type = c.getColumnIndex("type");
        location = c.getColumnIndex("location");
        timestamp = c.getColumnIndex("timestamp");
        battery_level = c.getColumnIndex("battery_level");
    }
}
