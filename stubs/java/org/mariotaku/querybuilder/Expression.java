/*
 * Stand-in for the querybuilder library (org.mariotaku.querybuilder), written from the app's calls.
 */
package org.mariotaku.querybuilder;

import org.mariotaku.querybuilder.query.SQLSelectQuery;

/**
 * A WHERE condition or value expression. AND and OR groups are wrapped in parentheses so they
 * keep their meaning when nested.
 */
public class Expression {

    private final String sql;

    public Expression(final String sql) {
        this.sql = sql;
    }

    public Expression(final Columns.Column column) {
        this(column.getSQL());
    }

    public static Expression and(final Expression... expressions) {
        return join(" AND ", expressions);
    }

    public static Expression or(final Expression... expressions) {
        return join(" OR ", expressions);
    }

    private static Expression join(final String operator, final Expression[] expressions) {
        final StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < expressions.length; i++) {
            if (i > 0) sb.append(operator);
            sb.append(expressions[i].getSQL());
        }
        return new Expression(sb.append(")").toString());
    }

    public static Expression equals(final String column, final long value) {
        return new Expression(column + " = " + value);
    }

    public static Expression equals(final Columns.Column column, final long value) {
        return equals(column.getSQL(), value);
    }

    /**
     * Writes the value as an SQL string literal, doubling any single quote in it.
     */
    public static Expression equals(final Columns.Column column, final String value) {
        return new Expression(column.getSQL() + " = '" + value.replace("'", "''") + "'");
    }

    public static Expression equals(final Columns.Column left, final Columns.Column right) {
        return new Expression(left.getSQL() + " = " + right.getSQL());
    }

    /**
     * "column = ?", the value is bound from the selection arguments.
     */
    public static Expression equalsArgs(final String column) {
        return new Expression(column + " = ?");
    }

    public static Expression greaterThan(final Columns.Column left, final Columns.Column right) {
        return new Expression(left.getSQL() + " > " + right.getSQL());
    }

    public static Expression isNull(final Columns.Column column) {
        return new Expression(column.getSQL() + " IS NULL");
    }

    public static Expression notIn(final Columns.Column column, final SQLSelectQuery query) {
        return new Expression(column.getSQL() + " NOT IN (" + query.getSQL() + ")");
    }

    public String getSQL() {
        return sql;
    }
}
