/*
 * Realm schema migration hook whose migrate method changes nothing, whatever the old and new
 * versions are.
 */
package briretor.chat.util;

import briretor.chat.Constants;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;

public class CatchChatMigration implements RealmMigration, Constants {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
    }

}
