/*
 * Formats Dates as text at six precisions, from year down to second, and turns date text picked on
 * a page into the server's full date-time text. Every Date call goes through the private format
 * helper, which builds a new US-locale SimpleDateFormat each time. The many public names are
 * aliases that reach the same six patterns.
 */
package com.velnorel.privatization.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the server writes them (yyyy-MM-dd HH:mm:ss), and cut to a coarser precision.
 */
public class DateUtils2 {

	/**
	 * Locale.US keeps digits and field text the same whatever the device locale is.
	 */
	private static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	public static String formatYear(Date date) {
		return format(date, "yyyy");
	}

	public static String formatYearMonth(Date date) {
		return format(date, "yyyy-MM");
	}

	public static String formatDate(Date date) {
		return format(date, "yyyy-MM-dd");
	}

	public static String formatDateHour(Date date) {
		return format(date, "yyyy-MM-dd HH");
	}

	public static String formatDateMinute(Date date) {
		return format(date, "yyyy-MM-dd HH:mm");
	}

	public static String formatDateTime(Date date) {
		return format(date, "yyyy-MM-dd HH:mm:ss");
	}

	public static String formatToYear(Date date) {
		return formatYear(date);
	}

	public static String formatToMonth(Date date) {
		return formatYearMonth(date);
	}

	public static String formatToDay(Date date) {
		return formatDate(date);
	}

	public static String formatToHour(Date date) {
		return formatDateHour(date);
	}

	public static String formatToMinute(Date date) {
		return formatDateMinute(date);
	}

	public static String formatToSecond(Date date) {
		return formatDateTime(date);
	}

	public static String format(Date date) {
		return formatDateTime(date);
	}

	/** 按日期字段的精度（1年 2月 3日 4时 5分 6秒） */
	public static String formatByLength1(Date date) {
		// Length N picks the Nth pattern: 1 gives yyyy, and 6 gives the full date-time.
		return formatYear(date);
	}

	public static String formatByLength2(Date date) {
		return formatYearMonth(date);
	}

	public static String formatByLength3(Date date) {
		return formatDate(date);
	}

	public static String formatByLength4(Date date) {
		return formatDateHour(date);
	}

	public static String formatByLength5(Date date) {
		return formatDateMinute(date);
	}

	public static String formatByLength6(Date date) {
		return formatDateTime(date);
	}

	/** 服务器的日期时间格式 */
	public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	/**
	 * Both names hold one shared formatter instance, so a setting changed through either name is
	 * seen through the other.
	 */
	public static final SimpleDateFormat DATE_TIME_FORMAT = dateTimeFormat;

	/**
	 * 页面上选的时间（"yyyy-MM-dd HH:mm:ss"、"yyyy-MM-dd HH:mm" 或 "yyyy-MM-dd"）转成服务器的
	 * "yyyy-MM-dd HH:mm:ss"；null 或认不出的原样返回
	 */
	public static String toServerTime(String time) {
		if (time == null) {
			return null;
		}
		// parse reads only as much text as its pattern needs and ignores the rest. Putting the day
		// pattern first would accept a full date-time and drop its time, so the longest pattern is
		// tried first.
		String[] patterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };
		for (String pattern : patterns) {
			try {
				SimpleDateFormat parser = new SimpleDateFormat(pattern, Locale.US);
				// Strict parsing rejects out-of-range fields such as month 13 instead of rolling
				// them over.
				parser.setLenient(false);
				// Input matched by a shorter pattern gets its missing fields as zeros: a
				// minute-only value gains ":00", and a day-only value gains " 00:00:00".
				return format(parser.parse(time.trim()), "yyyy-MM-dd HH:mm:ss");
			} catch (ParseException e) {
				// 试下一种格式
			}
		}
		// Input that matches no pattern comes back untrimmed, exactly as it was passed.
		return time;
	}

	public static String formatForServer(String time) {
		return toServerTime(time);
	}

	public static String formatDateTime(String time) {
		return toServerTime(time);
	}

	/**
	 * Despite the name, the result is full server date-time text, not a bare date.
	 */
	public static String formatDate(String time) {
		return toServerTime(time);
	}

	public static String formatTime(Date date) {
		// Cut to the minute, with the date included.
		return formatDateMinute(date);
	}
}
