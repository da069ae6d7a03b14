/*
 * Stand-in for the querybuilder library (org.mariotaku.querybuilder), written from the app's calls.
 */
package org.mariotaku.querybuilder.query;

/**
 * "CREATE VIEW [IF NOT EXISTS] name AS SELECT ...".
 */
public class SQLCreateViewQuery implements SQLQuery {

    private final String sql;

    private SQLCreateViewQuery(final String sql) {
        this.sql = sql;
    }

    @Override
    public String getSQL() {
        return sql;
    }

    public static class Builder {

        private final boolean ifNotExists;
        private final String view;
        private SQLSelectQuery select;

        public Builder(final boolean ifNotExists, final String view) {
            this.ifNotExists = ifNotExists;
            this.view = view;
        }

        public Builder as(final SQLSelectQuery select) {
            this.select = select;
            return this;
        }

        public SQLCreateViewQuery build() {
            return new SQLCreateViewQuery(buildSQL());
        }

        public String buildSQL() {
            return "CREATE VIEW " + (ifNotExists ? "IF NOT EXISTS " : "") + view + " AS " + select.getSQL();
        }
    }
}
