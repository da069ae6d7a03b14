/*
 * Stand-in for the querybuilder library (org.mariotaku.querybuilder), written from the app's calls.
 */
package org.mariotaku.querybuilder.query;

/**
 * "DROP VIEW|TRIGGER [IF EXISTS] name".
 */
public class SQLDropQuery implements SQLQuery {

    private final String sql;

    public SQLDropQuery(final String type, final boolean ifExists, final String name) {
        sql = "DROP " + type + (ifExists ? " IF EXISTS " : " ") + name;
    }

    @Override
    public String getSQL() {
        return sql;
    }
}
