/*
 * Upper-cases with a caller-given locale and passes null through unchanged.
 */
package briretor.chat.util;

import java.util.Locale;

public final class StringUtils {

    public static String toUpperCase(final String string, final Locale locale) {
        return string == null ? null : string.toUpperCase(locale);
    }
}
