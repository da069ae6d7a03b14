/*
 * Stand-in for the querybuilder library (org.mariotaku.querybuilder), written from the app's calls.
 */
package org.mariotaku.querybuilder.query;

/**
 * A whole SQL statement.
 */
public interface SQLQuery {

    String getSQL();
}
