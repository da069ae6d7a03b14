package briretor.chat.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Array helpers; the lookups hand on to commons-lang3's ArrayUtils, which takes a null array as
 * empty.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static boolean contains(final int[] array, final int value) {
        return org.apache.commons.lang3.ArrayUtils.contains(array, value);
    }

    public static boolean contains(final String[] array, final String value) {
        return org.apache.commons.lang3.ArrayUtils.contains(array, value);
    }

    /**
     * -1 when absent.
     */
    public static int indexOf(final String[] array, final String value) {
        return org.apache.commons.lang3.ArrayUtils.indexOf(array, value);
    }

    /**
     * Joins elements with token, plus a space if withSpace, e.g. {"12", "34"} with ',' and false
     * gives "12,34".
     */
    public static String toString(final Object[] array, final char token, final boolean withSpace) {
        return StringUtils.join(array, withSpace ? token + " " : String.valueOf(token));
    }

    /**
     * n placeholders for an IN (...) list, e.g. 3 gives "?,?,?".
     */
    public static String toStringForSQL(final int n) {
        return StringUtils.repeat("?", ",", n);
    }
}
