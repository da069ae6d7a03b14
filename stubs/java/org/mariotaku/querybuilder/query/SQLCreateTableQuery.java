/*
 * Stand-in for the querybuilder library (org.mariotaku.querybuilder), written from the app's calls.
 */
package org.mariotaku.querybuilder.query;

import org.mariotaku.querybuilder.NewColumn;

/**
 * "CREATE TABLE [IF NOT EXISTS] name (column type, ...)"; callers only take its SQL text from
 * the builder.
 */
public class SQLCreateTableQuery {

    private SQLCreateTableQuery() {
    }

    public static class Builder {

        private final boolean ifNotExists;
        private final String table;
        private NewColumn[] columns;

        public Builder(final boolean ifNotExists, final String table) {
            this.ifNotExists = ifNotExists;
            this.table = table;
        }

        public Builder columns(final NewColumn... columns) {
            this.columns = columns;
            return this;
        }

        public String buildSQL() {
            final StringBuilder sb = new StringBuilder("CREATE TABLE ");
            if (ifNotExists) sb.append("IF NOT EXISTS ");
            sb.append(table).append(" (");
            for (int i = 0; i < columns.length; i++) {
                if (i > 0) sb.append(", ");
                sb.append(columns[i].getSQL());
            }
            return sb.append(")").toString();
        }
    }
}
