/*
 * Forwards debug, info and error messages to android.util.Log only while the public enabled flag
 * is set. The flag is a plain static field, so any code can turn all output through this class on
 * or off at once. The other names are aliases of d, i and error.
 */
package com.velnorel.privatization.utils;

import android.util.Log;

/**
 * 日志输出封装.
 */
public class LogUtils {

	/**
	 * 是否输出日志
	 */
	public static boolean enabled = true;

	public static void d(String tag, String msg) {
		if (enabled) {
			// String.valueOf makes a null message log as "null" instead of passing null to Log.
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void log(String tag, String msg) {
		d(tag, msg);
	}

	public static void debug(String tag, String msg) {
		d(tag, msg);
	}

	public static void logDebug(String tag, String msg) {
		d(tag, msg);
	}

	public static void logData(String tag, String msg) {
		d(tag, msg);
	}

	public static void print(String tag, String msg) {
		d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (enabled) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void info(String tag, String msg) {
		i(tag, msg);
	}

	public static void error(String tag, String msg) {
		if (enabled) {
			Log.e(tag, String.valueOf(msg));
		}
	}

	public static void logError(String tag, String msg) {
		error(tag, msg);
	}
}
