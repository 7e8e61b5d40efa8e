/*
 * Formats a Date as yyyy-MM-dd HH:mm:ss text, with a new formatter on each call and the device's
 * default locale.
 */
package com.velnorel.privatization.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期时间格式化
 */
public class DateTimeUtils {

	/** "yyyy-MM-dd HH:mm:ss" */
	public static String formatDateTime(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
