/*
 * Lenient parsers that turn strings into numbers, strings and URLs and return a fallback instead
 * of throwing on null or badly formed input. The one-argument numeric versions fall back to -1,
 * and parseString falls back to null.
 */
package briretor.chat.util;

import java.net.MalformedURLException;
import java.net.URL;

public final class ParseUtils {

	public static double parseDouble(final String string) {
		return parseDouble(string, -1);
	}

	public static double parseDouble(final String string, final double def) {
		if (string == null) return def;
		try {
			// Strings such as "NaN" or "Infinity" parse successfully, so they return those values
			// rather than def.
			return Double.parseDouble(string);
		} catch (final NumberFormatException e) {
			return def;
		}

	}

	public static float parseFloat(final String string) {
		return parseFloat(string, -1);
	}

	public static float parseFloat(final String string, final float def) {
		if (string == null) return def;
		try {
			return Float.parseFloat(string);
		} catch (final NumberFormatException e) {
			return def;
		}
	}

	public static int parseInt(final String string) {
		return parseInt(string, -1);
	}

	public static int parseInt(final String string, final int def) {
		if (string == null) return def;
		try {
			// Values outside the int range, such as "2147483648", throw NumberFormatException and
			// so return def.
			return Integer.valueOf(string);
		} catch (final NumberFormatException e) {
			return def;
		}
	}

	public static long parseLong(final String string) {
		return parseLong(string, -1L);
	}

	public static long parseLong(final String string, final long def) {
		if (string == null) return def;
		try {
			return Long.parseLong(string);
		} catch (final NumberFormatException e) {
			return def;
		}
	}

	public static String parseString(final Object value) {
		return parseString(value, null);
	}

	public static String parseString(final Object value, final String def) {
		return value != null ? String.valueOf(value) : def;
	}

	public static URL parseURL(final String spec) {
		if (spec == null) return null;
		try {
			return new URL(spec);
		} catch (final MalformedURLException e) {
			// Null comes back both for a null spec and for one with an unknown protocol or bad
			// syntax.
			return null;
		}
	}

}
