/*
 * Stand-in for the querybuilder library (org.mariotaku.querybuilder), written from the app's calls.
 */
package org.mariotaku.querybuilder;

/**
 * Anything that can stand after SELECT, FROM or GROUP BY.
 */
public interface Selectable {

    String getSQL();
}
