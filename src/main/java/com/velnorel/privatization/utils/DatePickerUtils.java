/*
 * Opens a date dialog, and when withTime is set a time dialog after it, then hands the built text
 * to a listener. Every public variant routes into pick, wrapping a TextView or the other listener
 * type as a DatePickListener.
 */
package com.velnorel.privatization.utils;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * 日期（和时间）选择对话框。带时间时结果为 "yyyy-MM-dd HH:mm:ss"，否则为 "yyyy-MM-dd"。
 */
public class DatePickerUtils {

	/** 选好日期的回调 */
	public interface DatePickListener {
		void onDatePicked(String date);
	}

	/** 选好日期时间的回调 */
	public interface DatePickerListener {
		void onDateSelected(String date);
	}

	/** 选好后把结果写进 target */
	public static void showDatePicker(Context context, boolean withTime, final TextView target) {
		pick(context, withTime, new DatePickListener() {
			@Override
			public void onDatePicked(String date) {
				target.setText(date);
			}
		});
	}

	public static void showDatePicker(Context context, boolean withTime, DatePickListener listener) {
		pick(context, withTime, listener);
	}

	public static void showDateTimePicker(Context context, boolean withTime, TextView target) {
		showDatePicker(context, withTime, target);
	}

	public static void showDateTimePicker(Context context, boolean withTime, final DatePickerListener listener) {
		pick(context, withTime, new DatePickListener() {
			@Override
			public void onDatePicked(String date) {
				listener.onDateSelected(date);
			}
		});
	}

	public static void showPicker(Context context, boolean withTime, TextView target) {
		showDatePicker(context, withTime, target);
	}

	public static void showPicker(Context context, boolean withTime, DatePickerListener listener) {
		showDateTimePicker(context, withTime, listener);
	}

	/**
	 * @param withTime 是否带时间
	 * @param withSeconds 带时间时是否带秒（false 时为 "yyyy-MM-dd HH:mm"）
	 */
	public static void showPicker(Context context, final boolean withTime, final boolean withSeconds,
			final TextView target) {
		pick(context, withTime, new DatePickListener() {
			@Override
			public void onDatePicked(String date) {
				// The full text is 19 characters, and the first 16 are the date, a space, hours
				// and minutes. Cutting there turns "yyyy-MM-dd HH:mm:ss" into "yyyy-MM-dd HH:mm".
				target.setText(withTime && !withSeconds ? date.substring(0, 16) : date);
			}
		});
	}

	private static void pick(final Context context, final boolean withTime, final DatePickListener listener) {
		// Read once when the dialog opens, so both dialogs start at this moment.
		final Calendar now = Calendar.getInstance();
		new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, final int year, final int month, final int day) {
				if (!withTime) {
					// DatePicker months are zero-based, hence month + 1. The format pads each
					// part, so month index 2 on day 5 gives "-03-05".
					listener.onDatePicked(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day));
					return;
				}
				// The last argument, true, opens the time dialog in 24-hour mode, which matches
				// the HH in the result.
				new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						// The time dialog cannot pick seconds, so they are always ":00".
						listener.onDatePicked(String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:00", year,
								month + 1, day, hour, minute));
					}
				}, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show();
			}
		}, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
	}
}
