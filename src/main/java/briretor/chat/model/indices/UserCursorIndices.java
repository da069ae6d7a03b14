/*
 * Resolves positions of the shared user columns, which subclasses extend; ParcelableUser's row
 * constructor reads user_id, username, nickname and avatar.
 */
package briretor.chat.model.indices;

import android.database.Cursor;

public class UserCursorIndices {

    public final int _id, user_id, username, nickname, avatar;

    public UserCursorIndices(Cursor c) {
        _id = c.getColumnIndex("_id");
        user_id = c.getColumnIndex("user_id");
        username = c.getColumnIndex("username");
        nickname = c.getColumnIndex("nickname");
        avatar = c.getColumnIndex("avatar");
    }

}
