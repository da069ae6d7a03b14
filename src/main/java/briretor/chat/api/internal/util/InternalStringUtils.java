/*
 * Null-tolerant string helpers: an empty check, a long parse that falls back to a default, and an
 * array joiner.
 */
package briretor.chat.api.internal.util;

public class InternalStringUtils {
	
	public static boolean isEmpty(final String string) {
		return string == null || string.length() == 0;
	}
	
	public static long toLong(final String source, final long def) {
		// Stays def when source is null or not a decimal long, e.g. toLong("12a", 5) returns 5.
		long result = def;
		if (source != null) {
			try {
				result = Long.parseLong(source);
			} catch (final NumberFormatException ignore) {
			}
		}
		return result;
	}
	
	public static String toString(final Object[] array, final char token, final boolean withSpace) {
		final StringBuilder builder = new StringBuilder();
		for (int i = 0, j = array.length; i < j; i++) {
			final String string = String.valueOf(array[i]);
			if (string != null) {
				if (i > 0) {
					// token + " " is string concatenation, so withSpace gives a separator such as
					// ", ", while without it only the char is appended.
					builder.append(withSpace ? token + " " : token);
				}
				builder.append(string);
			}
		}
		return builder.toString();
	}
	
}
