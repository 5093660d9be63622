package com.pelvaro.work.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
	private static final String SIMPLE_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	/**
	 * @param date The date to parse
	 * @return Date represented by the given string 
	 * @throws ParseException 
	 */
	public static Date parseISO8601Date(String date) throws ParseException
	{
		// The pattern requires milliseconds, so a string without ".SSS" fails to parse.
		SimpleDateFormat sdf = new SimpleDateFormat(SIMPLE_DATE_TIME_FORMAT, Locale
				.getDefault());

		// In xml the 0 timezone is denoted with Z but the
		// java impl expects +0000; so remove the trailing Z and
		// append +0000
		if (!date.endsWith("Z"))
			throw new ParseException("Invalid date format", date.length() - 1);

		// For example "...T10:20:30.123Z" is parsed as "...T10:20:30.123+0000", which the Z
		// pattern letter accepts.
		return sdf.parse(date.substring(0, date.length() - 1) + "+0000");
	}

	/**
	 * The result is formatted with Date.toString in the device's default time zone.
	 */
	public static String millisecToDate(long timeInMillis)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeInMillis);
		return cal.getTime().toString();

	}
}
