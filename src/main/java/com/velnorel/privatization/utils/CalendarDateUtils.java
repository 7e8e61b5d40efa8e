/*
 * Computes date strings for the calendar views in two patterns: a Chinese one for display and
 * "yyyy-MM-dd" for queries. The week and month ranges start from toCalendar, which reads a
 * zero-based month, and return the start date first, then the end date.
 */
package com.velnorel.privatization.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 日历视图用的日期工具：今天、前后一天、一周和一月的起止日期
 */
public class CalendarDateUtils {

	private static final String ENGLISH_PATTERN = "yyyy-MM-dd";
	private static final String CHINESE_PATTERN = "yyyy年MM月dd日";

	/**
	 * 今天的日期
	 *
	 * @param chinese true 为显示用的 "yyyy年MM月dd日"，false 为查询用的 "yyyy-MM-dd"
	 */
	public static String getTodayString(boolean chinese) {
		return format(new Date(), chinese ? CHINESE_PATTERN : ENGLISH_PATTERN);
	}

	/**
	 * 显示日期（"yyyy年MM月dd日"）的前一天或后一天
	 *
	 * @return chineseDate 为显示形式，englishDate 为查询形式
	 */
	public static Map<String, String> shiftDate(String chineseDate, boolean forward) {
		Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime(new SimpleDateFormat(CHINESE_PATTERN, Locale.CHINA).parse(chineseDate));
		} catch (ParseException e) {
			// On a parse failure the calendar keeps the current time, so the result becomes the
			// day before or after today.
			e.printStackTrace();
		}
		calendar.add(Calendar.DAY_OF_MONTH, forward ? 1 : -1);
		Map<String, String> result = new HashMap<String, String>();
		result.put("chineseDate", format(calendar.getTime(), CHINESE_PATTERN));
		result.put("englishDate", format(calendar.getTime(), ENGLISH_PATTERN));
		return result;
	}

	/**
	 * 某天所在周（周日至周六）的起止日期
	 *
	 * @param date "年-月-日"，月从 0 开始（日历控件的 getmSelMonth()）；null 为今天
	 */
	public static List<String> getWeekRange(String date) {
		Calendar calendar = toCalendar(date);
		// Calendar.SUNDAY is 1 and DAY_OF_WEEK runs from 1 to 7. A Wednesday (4) therefore moves
		// back 3 days to Sunday, and adding 6 then gives Saturday.
		calendar.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - calendar.get(Calendar.DAY_OF_WEEK));
		List<String> range = new ArrayList<String>();
		range.add(format(calendar.getTime(), ENGLISH_PATTERN));
		calendar.add(Calendar.DAY_OF_MONTH, 6);
		range.add(format(calendar.getTime(), ENGLISH_PATTERN));
		return range;
	}

	/**
	 * 某天所在月的起止日期
	 *
	 * @param date "年-月-日"，月从 0 开始；null 为今天
	 */
	public static List<String> getMonthRange(String date) {
		Calendar calendar = toCalendar(date);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		List<String> range = new ArrayList<String>();
		range.add(format(calendar.getTime(), ENGLISH_PATTERN));
		// getActualMaximum gives 28 to 31 for the month in question, so February in a leap year
		// ends on day 29.
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		range.add(format(calendar.getTime(), ENGLISH_PATTERN));
		return range;
	}

	private static Calendar toCalendar(String date) {
		Calendar calendar = Calendar.getInstance();
		if (date != null) {
			String[] parts = date.split("-");
			// The month goes to Calendar.set as given, so the caller must already pass it
			// zero-based; for example "-0-" means January. The time of day stays at the current
			// time.
			calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
		}
		return calendar;
	}

	private static String format(Date date, String pattern) {
		// A new SimpleDateFormat is built on each call because its instances must not be shared
		// across threads.
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}
}
