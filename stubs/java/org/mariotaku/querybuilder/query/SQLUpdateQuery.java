/*
 * Stand-in for the querybuilder library (org.mariotaku.querybuilder), written from the app's calls.
 */
package org.mariotaku.querybuilder.query;

import org.mariotaku.querybuilder.Expression;
import org.mariotaku.querybuilder.OnConflict;
import org.mariotaku.querybuilder.SetValue;

/**
 * "UPDATE OR conflict table SET column = expression, ... WHERE ...".
 */
public class SQLUpdateQuery implements SQLQuery {

    private final String sql;

    private SQLUpdateQuery(final String sql) {
        this.sql = sql;
    }

    @Override
    public String getSQL() {
        return sql;
    }

    public static class Builder {

        private OnConflict onConflict;
        private String table;
        private SetValue[] values;
        private Expression where;

        public Builder update(final OnConflict onConflict, final String table) {
            this.onConflict = onConflict;
            this.table = table;
            return this;
        }

        public Builder set(final SetValue... values) {
            this.values = values;
            return this;
        }

        public Builder where(final Expression where) {
            this.where = where;
            return this;
        }

        public SQLUpdateQuery build() {
            final StringBuilder sb = new StringBuilder("UPDATE OR ");
            sb.append(onConflict.name()).append(" ").append(table).append(" SET ");
            for (int i = 0; i < values.length; i++) {
                if (i > 0) sb.append(", ");
                sb.append(values[i].getSQL());
            }
            if (where != null) {
                sb.append(" WHERE ").append(where.getSQL());
            }
            return new SQLUpdateQuery(sb.toString());
        }
    }
}
