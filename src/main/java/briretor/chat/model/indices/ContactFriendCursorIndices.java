/*
 * Resolves column positions for contact-friend rows, adding contact_id, contact_name and
 * phone_number to the inherited user columns.
 */
package briretor.chat.model.indices;

import android.database.Cursor;

public class ContactFriendCursorIndices extends UserCursorIndices {
    public final int contact_id, contact_name, phone_number;

    public ContactFriendCursorIndices(final Cursor c) {
        super(c);
        contact_id = c.getColumnIndex("contact_id");
        contact_name = c.getColumnIndex("contact_name");
        phone_number = c.getColumnIndex("phone_number");
    }
}
