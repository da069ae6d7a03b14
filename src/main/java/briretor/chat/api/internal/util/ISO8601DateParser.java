/*
 * Converts between java.util.Date and ISO 8601 text with Joda-Time formatters, building a new
 * formatter on each call.
 */
package briretor.chat.api.internal.util;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class ISO8601DateParser {
	
	public static Date parse(String input) {
		final DateTimeFormatter formatter = ISODateTimeFormat.dateTimeParser();
		// A string that the ISO parser cannot read makes Joda throw IllegalArgumentException.
		return formatter.parseDateTime(input).toDate();
	}
	
	public static String toString(Date date) {
		final DateTimeFormatter formatter = ISODateTimeFormat.dateTime();
		return formatter.print(new DateTime(date));
	}
	
}
