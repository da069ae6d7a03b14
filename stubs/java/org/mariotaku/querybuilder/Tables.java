/*
 * Stand-in for the querybuilder library (org.mariotaku.querybuilder), written from the app's calls.
 */
package org.mariotaku.querybuilder;

public class Tables implements Selectable {

    private final String[] names;

    public Tables(final String... names) {
        this.names = names;
    }

    @Override
    public String getSQL() {
        return String.join(", ", names);
    }
}
