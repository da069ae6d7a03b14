/*
 * Stand-in for the querybuilder library (org.mariotaku.querybuilder), written from the app's calls.
 */
package org.mariotaku.querybuilder;

/**
 * One "column = expression" assignment of an UPDATE.
 */
public class SetValue {

    private final Columns.Column column;
    private final Expression expression;

    public SetValue(final Columns.Column column, final Expression expression) {
        this.column = column;
        this.expression = expression;
    }

    public String getSQL() {
        return column.getSQL() + " = " + expression.getSQL();
    }
}
