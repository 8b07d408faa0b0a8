package com.ixreno.chargie.misc;

import android.os.Build;

import androidx.annotation.RequiresApi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	/**
	 * 24-hour time first, then year/month/day.
	 */
	private static final String DATE_TIME_PATTERN = "HH:mm yyyy/MM/dd";

	/**
	 * A utility method to handle String to Date conversion differently based on API capabilities.
	 * @param dateStr The date string in the format "HH:mm yyyy/MM/dd".
	 * @return The parsed Date object.
	 * @throws ParseException If parsing fails.
	 */
	public static Date parseDateTime(String dateStr) throws ParseException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // API 26+ (Android 8.0)
			// LocalDateTime carries no zone, so the text is read as system-default local time. The
			// legacy path also uses the default zone. A parse failure is reported as on that path.
			try {
				return Date.from(parseModern(dateStr).atZone(ZoneId.systemDefault()).toInstant());
			} catch (DateTimeParseException e) {
				throw new ParseException(e.getMessage(), e.getErrorIndex());
			}
		} else { // API 25 and earlier
			return parseLegacy(dateStr);
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	private static LocalDateTime parseModern(String dateStr) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
				LocalDateTime.parse(dateStr, DateTimeFormatter.ofPattern(DATE_TIME_PATTERN)) :
				null;
	}

	private static Date parseLegacy(String dateStr) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_PATTERN);
		return sdf.parse(dateStr);
	}

	public static long secondsBetween(int weeklyStartDay, int weeklyStartHour, int weeklyStartMinute, int weeklyStartSecond,
			int weeklyStopDay, int weeklyStopHour, int weeklyStopMinute, int weeklyStopSecond) {
		// Converts a day where 0 is Monday and 6 is Sunday to Calendar's 1 = SUNDAY … 7 =
		// SATURDAY. For example, 0 -> 2 (MONDAY) and 6 -> 1 (SUNDAY). Inputs must be 0..6.
		weeklyStartDay = (weeklyStartDay + 1) % 7 + 1;
		weeklyStopDay = (weeklyStopDay + 1) % 7 + 1;

		Calendar startCalendar = Calendar.getInstance();
		startCalendar.set(Calendar.DAY_OF_WEEK, weeklyStartDay);
		startCalendar.set(Calendar.HOUR_OF_DAY, weeklyStartHour);
		startCalendar.set(Calendar.MINUTE, weeklyStartMinute);
		startCalendar.set(Calendar.SECOND, weeklyStartSecond);
		startCalendar.set(Calendar.MILLISECOND, 0);

		Calendar endCalendar = Calendar.getInstance();
		endCalendar.set(Calendar.DAY_OF_WEEK, weeklyStopDay);
		endCalendar.set(Calendar.HOUR_OF_DAY, weeklyStopHour);
		endCalendar.set(Calendar.MINUTE, weeklyStopMinute);
		endCalendar.set(Calendar.SECOND, weeklyStopSecond);
		endCalendar.set(Calendar.MILLISECOND, 0);

		// If the stop falls earlier in this week than the start, it belongs to the next week. The
		// result is then always from 0 up to one week, for example Sunday 22:00 to Monday 06:00 =
		// 28800, whatever day the locale starts its week on. It is an hour off when a DST change
		// falls in between.
		if (endCalendar.before(startCalendar)) {
			endCalendar.add(Calendar.WEEK_OF_YEAR, 1);
		}

		return (endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis()) / 1000;
	}


}
