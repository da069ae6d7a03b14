/*
 * Stand-in for the querybuilder library (org.mariotaku.querybuilder), written from the app's calls.
 */
package org.mariotaku.querybuilder;

public class Table implements Selectable {

    /**
     * The row being inserted or updated, inside a trigger body.
     */
    public static final Table NEW = new Table("NEW");

    private final String name;

    public Table(final String name) {
        this.name = name;
    }

    @Override
    public String getSQL() {
        return name;
    }
}
