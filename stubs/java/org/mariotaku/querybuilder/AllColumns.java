/*
 * Stand-in for the querybuilder library (org.mariotaku.querybuilder), written from the app's calls.
 */
package org.mariotaku.querybuilder;

public class AllColumns implements Selectable {

    @Override
    public String getSQL() {
        return "*";
    }
}
