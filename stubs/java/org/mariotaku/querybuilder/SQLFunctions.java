/*
 * Stand-in for the querybuilder library (org.mariotaku.querybuilder), written from the app's calls.
 */
package org.mariotaku.querybuilder;

public class SQLFunctions {

    public static String MAX(final String column) {
        return "MAX(" + column + ")";
    }

    public static String COUNT(final String column) {
        return "COUNT(" + column + ")";
    }
}
