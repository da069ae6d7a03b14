/*
 * Stand-in for the querybuilder library (org.mariotaku.querybuilder), written from the app's calls.
 */
package org.mariotaku.querybuilder;

/**
 * A column definition of CREATE TABLE: "name type".
 */
public class NewColumn {

    private final String name;
    private final String type;

    public NewColumn(final String name, final String type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Pairs each name with the type at the same index.
     */
    public static NewColumn[] createNewColumns(final String[] names, final String[] types) {
        final NewColumn[] columns = new NewColumn[names.length];
        for (int i = 0; i < names.length; i++) {
            columns[i] = new NewColumn(names[i], types[i]);
        }
        return columns;
    }

    public String getSQL() {
        return name + " " + type;
    }
}
