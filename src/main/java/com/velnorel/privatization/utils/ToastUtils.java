/*
 * Shows short or long toasts and does nothing when the context is null. Text messages pass through
 * toDisplayMessage, so a message StringUtils.isEmpty reports empty becomes the localized
 * unknownMistake string; the resource-id variant skips that step.
 */
package com.velnorel.privatization.utils;

import android.content.Context;
import android.widget.Toast;

import com.velnorel.privatization.utils.LocaleStrings;

/**
 * Toast显示封装.
 * 
 */
public class ToastUtils {

	/**
	 * 短时间显示Toast.
	 * 
	 * @param context
	 * @param message
	 */
	public static void showToast(Context context, String message) {
		if (context != null) {
			Toast.makeText(context, toDisplayMessage(message),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 短时间显示Toast.
	 * 
	 * @param context
	 * @param resId
	 */
	public static void showToastResId(Context context, int resId) {
		if (context != null) {
			Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 长时间显示Toast.
	 * 
	 * @param context
	 * @param message
	 */
	public static void showLongToast(Context context, String message) {
		if (context != null) {
			Toast.makeText(context, toDisplayMessage(message),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 显示拒绝权限Toast.
	 * 
	 * @param context
	 */
	public static void showPermissionDeniedToast(Context context) {
		if (context != null) {
			// The permission text is a fixed literal, not looked up through LocaleStrings.
			showLongToast(context, "拒绝该权限此功能将无法正常使用！");
		}
	}

	private static String toDisplayMessage(String message) {
		if (StringUtils.isEmpty(message)) {
			return LocaleStrings.getString("unknownMistake");
		} else {
			return message;
		}
	}

	/**
	 * show and showPermissionDenied are plain aliases of the longer-named methods.
	 */
	public static void show(Context context, String message) {
		showToast(context, message);
	}

	public static void showPermissionDenied(Context context) {
		showPermissionDeniedToast(context);
	}
}
