/*
 * Writes one debug line per lifecycle event under the tag "ActivityTrace".
 */
package com.velnorel.privatization.utils;

import android.app.Activity;

/**
 * 记录界面生命周期轨迹（输出到日志）.
 */
public class ActivityTraceLogger {

	public static void trace(Activity activity, String event, String detail) {
		// A null activity leaves the class name empty, so the line then starts with a space.
		LogUtils.debug("ActivityTrace", (activity != null ? activity.getClass().getSimpleName() : "") + " " + event + " " + detail);
	}
}
