package dk.oblarel.toolbox.helpers;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class DateHelper {
	/**
	 * jd2d parses a json encoded date string in form "/Date(unixtime+HHMM)/"
	 * and returns a java date, or null if the string does not match
	 */
	public static Date jd2d(String jsonDateString) {
		return jd2d(jsonDateString, false);
	}

	/**
	 * jd2d parses a json encoded date string in form "/Date(unixtime+HHMM)/"
	 * and returns a java date, or null if the string does not match
	 * 
	 * @param skipOffsetHours
	 *            [default false]. Should the offset hour be added to the date
	 */
	public static Date jd2d(String jsonDateString, boolean skipOffsetHours) {
		// Group 1 is the millisecond count, group 2 the signed offset hours, group 3 the offset
		// minutes.
		Pattern p = Pattern.compile("\\((\\d+)([+-]\\d{2})(\\d{2})\\)");

		Date edate = null;
		Matcher m = p.matcher(jsonDateString);
		if (m.find()) {
			long millis = Long.parseLong(m.group(1));
			int offsetHours = skipOffsetHours ? 0 : Integer.parseInt(m.group(2)
					.replace("+", ""));
			int offsetMinutes = Integer.parseInt(m.group(3));
			// The sign belongs to the whole offset, so "-0030" subtracts its minutes too.
			if (m.group(2).startsWith("-"))
				offsetMinutes *= -1;
			// Example: "(0+0130)" yields 0 + 3600000 + 1800000 = 5400000 ms, so the offset is
			// added to the instant rather than subtracted.
			millis += offsetHours * 60L * 60L * 1000L;
			millis += offsetMinutes * 60L * 1000L;

			edate = new Date(millis);
		}

		return edate;
	}

}
