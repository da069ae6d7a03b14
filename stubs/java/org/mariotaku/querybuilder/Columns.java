/*
 * Stand-in for the querybuilder library (org.mariotaku.querybuilder), written from the app's calls.
 */
package org.mariotaku.querybuilder;

public class Columns implements Selectable {

    private final Column[] columns;

    public Columns(final String... names) {
        columns = new Column[names.length];
        for (int i = 0; i < names.length; i++) {
            columns[i] = new Column(names[i]);
        }
    }

    public Columns(final Column... columns) {
        this.columns = columns;
    }

    @Override
    public String getSQL() {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(columns[i].getSQL());
        }
        return sb.toString();
    }

    /**
     * A column name or expression, optionally qualified by a table ("table.name") or given an
     * alias ("expr AS alias").
     */
    public static class Column implements Selectable {

        private final String sql;

        public Column(final String name) {
            sql = name;
        }

        public Column(final String name, final String alias) {
            sql = name + " AS " + alias;
        }

        public Column(final Table table, final String name) {
            sql = table.getSQL() + "." + name;
        }

        @Override
        public String getSQL() {
            return sql;
        }
    }
}
