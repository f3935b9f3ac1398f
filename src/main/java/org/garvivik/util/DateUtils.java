package org.garvivik.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Conversion between dates and the numbers under which GarviVik stores DATE attributes in the
 * index. The number is the GMT date written as digits yyyyMMddHHmmss, e.g. 3 Feb 1978 12:30:00 GMT
 * is 19780203123000, so numeric order is date order and the value stays readable.
 */
public class DateUtils
{
	/**
	 * A fixed zone makes the numbers independent of the JVM's default time zone.
	 */
	protected static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	protected static final long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;

	/**
	 * @return the index number yyyyMMddHHmmss (GMT) of the given date
	 */
	public static long date2Number(Date date)
	{
		Calendar cal = Calendar.getInstance(GMT);
		cal.setTime(date);
		long lNumber = cal.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so February (1) is stored as 02.
		lNumber = lNumber * 100 + cal.get(Calendar.MONTH) + 1;
		lNumber = lNumber * 100 + cal.get(Calendar.DAY_OF_MONTH);
		lNumber = lNumber * 100 + cal.get(Calendar.HOUR_OF_DAY);
		lNumber = lNumber * 100 + cal.get(Calendar.MINUTE);
		lNumber = lNumber * 100 + cal.get(Calendar.SECOND);
		return lNumber;
	}

	/**
	 * The inverse of date2Number. Day-only numbers yyyyMMdd (8 digits) are accepted as well.
	 * 
	 * @return the date (GMT) of the given index number, null if the number encodes no valid date
	 */
	public static Date number2Date(long lNumber)
	{
		if (lNumber < 0)
			return null;
		// day-only form: add midnight
		if (lNumber < 100000000L)
			lNumber *= 1000000L;

		int iSecond = (int) (lNumber % 100);
		int iMinute = (int) (lNumber / 100 % 100);
		int iHour = (int) (lNumber / 10000 % 100);
		int iDay = (int) (lNumber / 1000000 % 100);
		int iMonth = (int) (lNumber / 100000000 % 100);
		int iYear = (int) (lNumber / 10000000000L);

		Calendar cal = Calendar.getInstance(GMT);
		// clear also resets the milliseconds, which getInstance takes from the current time.
		// Without it, one number could give different dates on different calls.
		cal.clear();
		// Non-lenient, so out-of-range fields such as 19780230 (30 Feb) make getTime throw, and
		// the method returns null instead of rolling over into March.
		cal.setLenient(false);
		cal.set(iYear, iMonth - 1, iDay, iHour, iMinute, iSecond);
		try
		{
			return cal.getTime();
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	/**
	 * Counts the calendar days (GMT) from the start day to the end day, both included: the same
	 * day gives 1, the next day 2. An end before the start gives 0 or less.
	 */
	public static long daysBetween(Date startDate, Date endDate)
	{
		// floorDiv rounds toward negative infinity, so a time 1 ms before 1970 falls on day -1,
		// not day 0.
		long lStartDay = Math.floorDiv(startDate.getTime(), MILLIS_PER_DAY);
		long lEndDay = Math.floorDiv(endDate.getTime(), MILLIS_PER_DAY);
		return lEndDay - lStartDay + 1;
	}
}
