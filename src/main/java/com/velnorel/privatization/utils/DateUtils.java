/*
 * Converts between date-time strings and Date values with SimpleDateFormat, always in the device's
 * default time zone, and turns a stored date-time string into a short relative label for a
 * TextView. Every method builds its own formatter, so no formatter instance is shared between
 * calls or threads. The relative formatters compare the text before the separator against today,
 * tomorrow, yesterday and the day before, as produced by getToday and getDateOffset, so input must
 * begin with a zero-padded yyyy-MM-dd. isOverdue builds on parseDateTime to test a reminder time
 * against the current clock.
 */
package com.velnorel.privatization.utils;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.velnorel.privatization.utils.LocaleStrings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期类.
 * 
 */
public class DateUtils {

	/**
	 * Public and non-final, so any caller can reassign these shared values at runtime.
	 */
	public static String defaultTimeRange = "06:00:00--08:00:00";
	public static int defaultDayOffset = 2;
	public static int maxDayOffset = 3;;
	
	/**
	 * 是否过期.
	 * 
	 * @param dateTimeReminder
	 * @param dayOffset
	 * @return true 过期，false 没过期
	 */
	public static boolean isOverdue(String dateTimeReminder, int dayOffset) {
		// The reminder must be in yyyy-MM-dd HH:mm:ss form, since it goes through parseDateTime.
		Date dateReminder = parseDateTime(dateTimeReminder);
		Date currentDate = new Date();
		boolean isOverDueTime = false;

		Calendar cReminder = Calendar.getInstance();
		cReminder.setTime(dateReminder);
		int dayOf = cReminder.get(Calendar.DATE);
		
		// Calendar is lenient by default, so day numbers past the month end roll over: a reminder
		// on the 30th of a 31-day month with dayOffset 2 moves to the 1st of the next month, same
		// time of day.
		cReminder.set(Calendar.DATE, dayOf + dayOffset);
		Date dReminderAfter = cReminder.getTime();

		// Overdue only when the shifted time lies strictly before now; a shifted time equal to or
		// after the current instant counts as not overdue, and the else branch only writes a log
		// line.
		boolean isAfter = dReminderAfter.before(currentDate);
		if (isAfter == true) {
			isOverDueTime = true;
		} else {
			Log.e("测试2", "f");
		}

		return isOverDueTime;
	}

	/**
	 * 将String类型的提醒日期转换为日期.
	 * 
	 * @param dateTimeStr
	 * @return
	 */
	public static Date parseDateTime(String dateTimeStr) {
		// Returns null when the text does not match; DateFormat.parse(String) reads from the start
		// and ignores any trailing text after a valid match.
		Date date = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			date = sdf.parse(dateTimeStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	public static Date parseDateMinute(String dateMinuteStr) {

		Date date = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			date = sdf.parse(dateMinuteStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	public static Date parseDate(String dateStr) {

		// Date-only variant: the result is midnight of that day in the default time zone, or null
		// on failure.
		Date date = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			date = sdf.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * 获得当前时间.
	 * 
	 * @return String
	 */
	public static String getNowDateTime() {
		SimpleDateFormat sDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		return sDateFormat.format(new java.util.Date());
	}

	/**
	 * 获得当前日期.
	 */
	public static String getToday() {
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		return sDateFormat.format(new java.util.Date());
	}

	/**
	 * 返回当前日期offsetDays之后的日期（或之前的日期）.
	 * 
	 * @param offsetDays
	 *            相对当前日期的偏移天数，负数表示往前推，正数表示往后推
	 * @return
	 */
	public static String getDateOffset(long offsetDays) {
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		// Days are fixed spans of 86,400,000 ms added to the current instant, so -1 subtracts
		// 86,400,000 ms; offsetDays is a long, so the product is computed in long arithmetic.
		date.setTime(date.getTime() + (offsetDays) * 24 * 60 * 60 * 1000);
		return sDateFormat.format(date);
	}

	/**
	 * Moves the current date by whole weeks, then sets the weekday inside that week; dayIndex
	 * takes Calendar's values (SUNDAY = 1 to SATURDAY = 7), so offsetWeeks -1 with Calendar.MONDAY
	 * gives Monday of the previous week, as bounded by the calendar's locale settings.
	 */
	public static String getWeekDate(int offsetWeeks, int dayIndex) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
				Locale.CHINA);
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		calendar.add(Calendar.DATE, offsetWeeks * 7);
		calendar.set(Calendar.DAY_OF_WEEK, dayIndex);
		return dateFormat.format(calendar.getTime());
	}

	/**
	 * 获得24小时制，格式为 "1970-01-01 00:00:00" 的当天开始时间.
	 */
	public static String getTodayStartDateTime() {
		// Clearing the time-of-day fields gives midnight of today in the device's default zone,
		// which is then formatted in that same zone.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long t = c.getTimeInMillis();
		SimpleDateFormat sDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		date.setTime(t);
		return sDateFormat.format(date);
	}

	/**
	 * 格式化相对时间.
	 * <p>
	 * 今天、明天、昨天、前天显示对应文字 + 时间；今年内显示月日 + 时间；
	 * 去年、前年显示对应文字 + 月日 + 时间；其余显示年月日 + 时间。
	 * 
	 * @param context
	 * @param fromatTime
	 *            "yyyy-MM-dd HH:mm:ss"格式
	 * @param splitStr
	 *            日期与时间之间的分隔符
	 * @return
	 */
	public static String formatRelativeTime(Context context, String fromatTime,
			String splitStr) {
		// The reference day strings use the same yyyy-MM-dd form as the day part of fromatTime, so
		// plain string equality selects the label.
		String today = getToday();
		String afterDay = getDateOffset(1);
		String upDay = getDateOffset(-1);
		String twoUpDay = getDateOffset(-2);

		String dayStr = "";
		String timeStr = "";
		// indexOf checks splitStr as literal text while split reads it as a regular expression, so
		// splitStr should be a plain separator such as a single space; with a space, "...
		// 14:30:00" yields timeStr "14:30", and input without the separator keeps an empty time.
		if (fromatTime.indexOf(splitStr) > -1) {
			dayStr = fromatTime.split(splitStr)[0];
			timeStr = fromatTime.split(splitStr)[1];

			if (timeStr.length() > 5) {
				timeStr = timeStr.substring(0, 5);
			}
		} else {
			dayStr = fromatTime;
		}

		StringBuffer restime = new StringBuffer();
		if (dayStr.equals(today)) {
			restime.append(LocaleStrings.getString("today")).append(" ").append(timeStr);
		} else if (dayStr.equals(afterDay)) {
			restime.append(LocaleStrings.getString("tomorrow")).append(" ").append(timeStr);
		} else if (dayStr.equals(upDay)) {
			restime.append(LocaleStrings.getString("yesterday")).append(" ").append(timeStr);
		} else if (dayStr.equals(twoUpDay)) {
			restime.append(LocaleStrings.getString("theDayBeforeYesterday")).append(" ").append(timeStr);
		} else if (fromatTime.substring(0, 4).equals(
				today.substring(0, 4))) {
			// Reached for other days in the current year; substring(5, 10) keeps the MM-dd part,
			// so fromatTime must hold at least ten characters.
			restime.append(fromatTime.substring(5, 10)).append(" ")
					.append(timeStr);
		} else {
			// If the current year is Y, year Y-1 gets the lastYear label joined directly to MM-dd,
			// Y-2 gets theYearBeforeLast, and any other year, including later ones, prints the
			// full yyyy-MM-dd.
			int y1 = Integer.parseInt(fromatTime.substring(0, 4));
			int y2 = Integer.parseInt(today.substring(0, 4));
			if ((y1) == (y2 - 1)) {
				restime.append(LocaleStrings.getString("lastYear") + fromatTime.substring(5, 10))
						.append(" ").append(timeStr);
			} else if ((y1) == (y2 - 2)) {
				restime.append(LocaleStrings.getString("theYearBeforeLast") + fromatTime.substring(5, 10))
						.append(" ").append(timeStr);
			} else {
				restime.append(fromatTime.substring(0, 10)).append(" ")
						.append(timeStr);
			}
		}
		return restime.toString();
	}

	/**
	 * 设置消息时间显示.
	 * 
	 * @param tvTime
	 * @param fromatTime
	 * @param splitStr
	 */
	public static void setRelativeTime(TextView tvTime, String fromatTime,
			String splitStr) {
		// Null or blank input clears and hides the view; the other branch sets VISIBLE again
		// because an earlier blank value may have hidden this same TextView.
		if (fromatTime == null || "".equals(fromatTime.trim())) {
			tvTime.setText("");
			// 如果没有消息时间，则不显示时间
			tvTime.setVisibility(View.GONE);
		} else {
			tvTime.setVisibility(View.VISIBLE);
			String str = DateUtils.formatRelativeTime(tvTime.getContext(),
					fromatTime, splitStr);
			tvTime.setText(str);
		}
	}

	/**
	 * 设置简短的消息时间显示.
	 * 
	 * @param tvTime
	 * @param fromatTime
	 * @param splitStr
	 */
	public static void setRelativeTimeShort(TextView tvTime, String fromatTime,
			String splitStr) {
		if (fromatTime == null || "".equals(fromatTime.trim())) {
			tvTime.setText("");
			// 如果没有消息时间，则不显示时间
			tvTime.setVisibility(View.GONE);
		} else {
			tvTime.setVisibility(View.VISIBLE);
			String str = DateUtils.formatRelativeTimeShort(tvTime.getContext(),
					fromatTime, splitStr);
			tvTime.setText(str);
		}
	}

	/**
	 * 格式化相对时间.
	 * 
	 * @param context
	 * @param fromatTime
	 * @param splitStr
	 * @return
	 */
	public static String formatRelativeTimeShort(Context context,
			String fromatTime, String splitStr) {
		// Same steps as formatRelativeTime except in the older-year branches, which drop the time
		// and show only the label with MM-dd or the full date.
		String today = getToday();
		String afterDay = getDateOffset(1);
		String upDay = getDateOffset(-1);
		String twoUpDay = getDateOffset(-2);

		String dayStr = "";
		String timeStr = "";
		if (fromatTime.indexOf(splitStr) > -1) {
			dayStr = fromatTime.split(splitStr)[0];
			timeStr = fromatTime.split(splitStr)[1];

			if (timeStr.length() > 5) {
				timeStr = timeStr.substring(0, 5);
			}
		} else {
			dayStr = fromatTime;
		}

		StringBuffer restime = new StringBuffer();
		if (dayStr.equals(today)) {
			restime.append(LocaleStrings.getString("today")).append(" ").append(timeStr);
		} else if (dayStr.equals(afterDay)) {
			restime.append(LocaleStrings.getString("tomorrow")).append(" ").append(timeStr);
		} else if (dayStr.equals(upDay)) {
			restime.append(LocaleStrings.getString("yesterday")).append(" ").append(timeStr);
		} else if (dayStr.equals(twoUpDay)) {
			restime.append(LocaleStrings.getString("theDayBeforeYesterday")).append(" ").append(timeStr);
		} else if (fromatTime.substring(0, 4).equals(
				today.substring(0, 4))) {
			restime.append(fromatTime.substring(5, 10)).append(" ")
					.append(timeStr);
		} else {
			int y1 = Integer.parseInt(fromatTime.substring(0, 4));
			int y2 = Integer.parseInt(today.substring(0, 4));
			if ((y1) == (y2 - 1)) {
				restime.append(LocaleStrings.getString("lastYear") + fromatTime.substring(5, 10));
			} else if ((y1) == (y2 - 2)) {
				restime.append(LocaleStrings.getString("theYearBeforeLast") + fromatTime.substring(5, 10));
			} else {
				restime.append(fromatTime.substring(0, 10));
			}
		}
		return restime.toString();
	}

	/** 当前时间 "yyyy-MM-dd HH:mm:ss" */
	public static String now() {
		return getNowDateTime();
	}

	public static String getCurrentTime() {
		return getNowDateTime();
	}

	/** 按相对时间（今天、昨天……）显示 */
	public static void setDateText(TextView tvTime, String fromatTime, String splitStr) {
		setRelativeTime(tvTime, fromatTime, splitStr);
	}

	/**
	 * Delegates to setRelativeTime exactly as setDateText does, so it shows the same relative
	 * label.
	 */
	public static void formatFullTime(TextView tvTime, String fromatTime, String splitStr) {
		setRelativeTime(tvTime, fromatTime, splitStr);
	}

	/** 列表中用简短的相对时间 */
	public static void formatListTime(TextView tvTime, String fromatTime, String splitStr) {
		setRelativeTimeShort(tvTime, fromatTime, splitStr);
	}

	public static String formatDateTime(Date date) {
		// Uses the same pattern parseDateTime reads, in the default time zone, so the output
		// parses back at second precision.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
