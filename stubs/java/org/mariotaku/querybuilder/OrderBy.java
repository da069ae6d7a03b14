/*
 * Stand-in for the querybuilder library (org.mariotaku.querybuilder), written from the app's calls.
 */
package org.mariotaku.querybuilder;

/**
 * An ORDER BY term, given as written, e.g. "timestamp DESC".
 */
public class OrderBy {

    private final String order;

    public OrderBy(final String order) {
        this.order = order;
    }

    public String getSQL() {
        return order;
    }
}
