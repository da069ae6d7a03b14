/*
 * Stand-in for the querybuilder library (org.mariotaku.querybuilder), written from the app's calls.
 */
package org.mariotaku.querybuilder.query;

import org.mariotaku.querybuilder.Expression;
import org.mariotaku.querybuilder.OrderBy;
import org.mariotaku.querybuilder.Selectable;

/**
 * "SELECT ... FROM ... [WHERE ...] [GROUP BY ...] [ORDER BY ...]". Also usable as the source of
 * another select, where it is wrapped in parentheses.
 */
public class SQLSelectQuery implements SQLQuery, Selectable {

    private final String sql;

    private SQLSelectQuery(final String sql) {
        this.sql = sql;
    }

    @Override
    public String getSQL() {
        return sql;
    }

    public static class Builder {

        private Selectable select;
        private Selectable from;
        private Expression where;
        private Selectable groupBy;
        private OrderBy orderBy;

        public Builder select(final Selectable select) {
            this.select = select;
            return this;
        }

        public Builder from(final Selectable from) {
            this.from = from;
            return this;
        }

        public Builder where(final Expression where) {
            this.where = where;
            return this;
        }

        public Builder groupBy(final Selectable groupBy) {
            this.groupBy = groupBy;
            return this;
        }

        public Builder orderBy(final OrderBy orderBy) {
            this.orderBy = orderBy;
            return this;
        }

        public SQLSelectQuery build() {
            return new SQLSelectQuery(buildSQL());
        }

        public String buildSQL() {
            final StringBuilder sb = new StringBuilder("SELECT ");
            sb.append(select.getSQL());
            sb.append(" FROM ");
            if (from instanceof SQLSelectQuery) {
                sb.append("(").append(from.getSQL()).append(")");
            } else {
                sb.append(from.getSQL());
            }
            if (where != null) {
                sb.append(" WHERE ").append(where.getSQL());
            }
            if (groupBy != null) {
                sb.append(" GROUP BY ").append(groupBy.getSQL());
            }
            if (orderBy != null) {
                sb.append(" ORDER BY ").append(orderBy.getSQL());
            }
            return sb.toString();
        }
    }
}
