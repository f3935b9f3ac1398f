// Stand-in for de.dfki.inquisitor (not served): parses a date string given in one of the common formats.
package de.dfki.inquisitor.text;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses date strings of unknown format. Known are, among others: dd.MM.yyyy [HH:mm[:ss]], yyyy-MM-dd [HH:mm[:ss[.SSS]]],
 * ISO 8601 / xsd:dateTime (yyyy-MM-ddTHH:mm[:ss[.SSS]][Z|+01:00]), yyyy/MM/dd, MM/dd/yyyy, RFC 822 mail dates
 * (EEE, d MMM yyyy HH:mm:ss Z), Date.toString(), times HH:mm[:ss] (on 1.1.1970), and Lucene DateTools strings
 * (yyyy[MM[dd[HH[mm[ss[SSS]]]]]], always GMT).
 */
public class DateParser
{
	static final String[] DATE_PATTERNS = { "dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy HH:mm", "dd.MM.yyyy", "yyyy-MM-dd HH:mm:ss.SSS",
			"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
			"yyyy-MM-dd'T'HH:mmXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy/MM/dd HH:mm:ss",
			"yyyy/MM/dd", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy", "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss z",
			"d MMM yyyy HH:mm:ss Z", "EEE MMM dd HH:mm:ss zzz yyyy", "HH:mm:ss", "HH:mm" };

	static final String[] DATETOOLS_PATTERNS = { "yyyy", "yyyyMM", "yyyyMMdd", "yyyyMMddHH", "yyyyMMddHHmm", "yyyyMMddHHmmss",
			"yyyyMMddHHmmssSSS" };



	/** The date of the string in the default time zone (where the string names no zone), null if no known format fits. */
	public static Date parseDateString(String strDate)
	{
		return parseDateString(strDate, TimeZone.getDefault());
	}



	/** The date of the string in the given time zone (where the string names no zone), null if no known format fits. */
	public static Date parseDateString(String strDate, TimeZone timeZone)
	{
		if (strDate == null) return null;
		strDate = strDate.trim();
		if (strDate.isEmpty()) return null;

		if (strDate.matches("\\d+"))
		{
			for (String strPattern : DATETOOLS_PATTERNS)
				if (strPattern.length() == strDate.length()) return parse(strDate, strPattern, TimeZone.getTimeZone("GMT"));
			return null;
		}
		// a trailing 'Z' of ISO 8601 is GMT
		String strDate2Parse = strDate.endsWith("Z") && strDate.contains("T") ? strDate.substring(0, strDate.length() - 1) + "+00:00" : strDate;
		for (String strPattern : DATE_PATTERNS)
		{
			Date date = parse(strDate2Parse, strPattern, timeZone);
			if (date != null) return date;
		}
		return null;
	}



	/** The date if the whole string fits the pattern (not lenient), else null. */
	static Date parse(String strDate, String strPattern, TimeZone timeZone)
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat(strPattern, Locale.ENGLISH);
		dateFormat.setLenient(false);
		dateFormat.setTimeZone(timeZone);
		ParsePosition position = new ParsePosition(0);
		Date date = dateFormat.parse(strDate, position);
		return date != null && position.getIndex() == strDate.length() ? date : null;
	}
}
