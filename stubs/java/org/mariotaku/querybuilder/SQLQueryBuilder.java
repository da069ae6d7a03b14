/*
 * Stand-in for the querybuilder library (org.mariotaku.querybuilder), written from the app's calls.
 */
package org.mariotaku.querybuilder;

import org.mariotaku.querybuilder.query.SQLCreateTableQuery;
import org.mariotaku.querybuilder.query.SQLCreateTriggerQuery;
import org.mariotaku.querybuilder.query.SQLCreateViewQuery;
import org.mariotaku.querybuilder.query.SQLDropQuery;
import org.mariotaku.querybuilder.query.SQLSelectQuery;

public class SQLQueryBuilder {

    public static SQLSelectQuery.Builder select(final Selectable select) {
        final SQLSelectQuery.Builder builder = new SQLSelectQuery.Builder();
        builder.select(select);
        return builder;
    }

    public static SQLCreateTableQuery.Builder createTable(final boolean ifNotExists, final String table) {
        return new SQLCreateTableQuery.Builder(ifNotExists, table);
    }

    public static SQLCreateViewQuery.Builder createView(final boolean ifNotExists, final String view) {
        return new SQLCreateViewQuery.Builder(ifNotExists, view);
    }

    public static SQLCreateTriggerQuery.Builder createTrigger(final boolean temporary, final boolean ifNotExists,
                                                              final String trigger) {
        return new SQLCreateTriggerQuery.Builder(temporary, ifNotExists, trigger);
    }

    public static SQLDropQuery dropView(final boolean ifExists, final String view) {
        return new SQLDropQuery("VIEW", ifExists, view);
    }

    public static SQLDropQuery dropTrigger(final boolean ifExists, final String trigger) {
        return new SQLDropQuery("TRIGGER", ifExists, trigger);
    }
}
