/*
 * Formats millisecond timestamps into the pieces the screens show, and turns time zone ids into
 * offset text and the numbers sent to devices. Date parts use a fresh SimpleDateFormat on every
 * call, and the hour-and-minute texts go through DateTool. The zone methods read only TimeZone's
 * raw offset, so daylight saving time never changes their numbers.
 */
package com.zenlavex.kepler.util;

import com.zenlavex.lib.kepler.util.DateTool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Date helpers for the screens. Every long argument is in milliseconds (callers multiply stored
 * seconds by 1000); formatting uses the default time zone and locale.
 */
public class DateUtil {

	/**
	 * Keys of the map returned by getTimeZoneMapById.
	 */
	private static final String KEY_TZ_INTEGER = "tzInteger";
	private static final String KEY_TZ_DECIMAL = "tzdecimal";
	private static final String KEY_DAYLIGHT = "daylight";

	private static String format(String pattern, long millisecond) {
		// A new formatter on every call: SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat(pattern).format(new Date(millisecond));
	}

	/**
	 * @return the year, for example "2015"
	 */
	public static String getYear(long millisecond) {
		return format("yyyy", millisecond);
	}

	/**
	 * @return the month with two digits, "01" to "12"
	 */
	public static String getMonth(long millisecond) {
		return format("MM", millisecond);
	}

	/**
	 * @return the day of the month with two digits, "01" to "31"
	 */
	public static String getDay(long millisecond) {
		return format("dd", millisecond);
	}

	/**
	 * @return hours and minutes on the 24-hour clock, for example "13:05"
	 */
	public static String getTime(long millisecond) {
		return DateTool.getHourAndMinute(millisecond);
	}

	/**
	 * @return the year as digits only, so that Integer.valueOf can read it
	 */
	public static String millisecondToYear(long millisecond) {
		return getYear(millisecond);
	}

	/**
	 * @return hours and minutes on the 24-hour clock, for example "13:05"
	 */
	public static String millisecondToHour(long millisecond) {
		return DateTool.getHourAndMinute(millisecond);
	}

	/**
	 * @return "yyyy-MM-dd", for example "2015-07-07"
	 */
	public static String YYYY_MM_DD(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/**
	 * @return the phone's time zone id, for example "Asia/Shanghai"
	 */
	public static String getTimeZoneIdDefault() {
		return TimeZone.getDefault().getID();
	}

	/**
	 * The standard (non-DST) offset of a zone as display text, for example "GMT+08:00" or
	 * "GMT-03:30". An unknown id is treated as GMT, as TimeZone.getTimeZone does.
	 */
	public static String getTimeZoneById(String id) {
		// getRawOffset is in milliseconds: 28800000 / 60000 gives 480 minutes.
		int offsetMinutes = TimeZone.getTimeZone(id).getRawOffset() / 60000;
		char sign = offsetMinutes < 0 ? '-' : '+';
		offsetMinutes = Math.abs(offsetMinutes);
		// 480 gives '+', 8 and 0, so "GMT+08:00"; -210 gives '-', then 210 splits into 3 and 30,
		// so "GMT-03:30".
		return String.format("GMT%c%02d:%02d", sign, offsetMinutes / 60, offsetMinutes % 60);
	}

	/**
	 * Splits the standard offset of a zone for the devices.
	 * <ul>
	 * <li>tzInteger: whole hours, signed (-3 for GMT-03:30)</li>
	 * <li>tzdecimal: the remaining minutes, 0 to 59 (30 for GMT-03:30)</li>
	 * <li>daylight: 0 when the zone uses daylight saving time, 1 when it does not (the app's
	 * inverted flag, as in DayLight)</li>
	 * </ul>
	 */
	public static Map<String, Integer> getTimeZoneMapById(String id) {
		TimeZone timeZone = TimeZone.getTimeZone(id);
		int offsetMinutes = timeZone.getRawOffset() / 60000;
		Map<String, Integer> map = new HashMap<String, Integer>();
		// Java's int division truncates toward zero, so -210 / 60 is -3, not -4.
		map.put(KEY_TZ_INTEGER, offsetMinutes / 60);
		// -210 % 60 is -30 in Java; abs turns it into 30, leaving the sign only in tzInteger.
		map.put(KEY_TZ_DECIMAL, Math.abs(offsetMinutes % 60));
		map.put(KEY_DAYLIGHT, timeZone.useDaylightTime() ? 0 : 1);
		return map;
	}
}
