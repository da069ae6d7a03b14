/*
 * Stand-in for the querybuilder library (org.mariotaku.querybuilder), written from the app's calls.
 */
package org.mariotaku.querybuilder;

/**
 * Conflict clause of an UPDATE, written as "UPDATE OR REPLACE".
 */
public enum OnConflict {
    REPLACE
}
