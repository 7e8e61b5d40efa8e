package com.velnorel.privatization.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats a time for lists (pull-to-refresh times and the like): yyyy-MM-dd HH:mm.
 */
public class DateFormatter {

	public static String format(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date);
	}
}
