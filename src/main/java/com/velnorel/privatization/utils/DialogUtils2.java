/*
 * Builds the app's stock dialogs: one tracked loading spinner, confirm prompts, a date-and-time
 * picker, a text-input prompt and an exit prompt. Most create methods return the dialog unshown
 * and leave show() to the caller. confirmDialog and the showProgressDialog family show the dialog
 * themselves. Button actions return results through View.OnClickListener and pass the pressed
 * button. For the input and check-box prompts, the value is carried in that button's tag. Many
 * public methods are plain aliases of another one.
 */
package com.velnorel.privatization.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * 加载中对话框等：同一时刻只有一个加载对话框，由dismiss系列方法关闭.
 */
public class DialogUtils2 {

	/**
	 * The one loading dialog this class tracks. Creating a new one closes this one first, and
	 * dismissing clears it, so at most one is held at a time.
	 */
	private static Dialog loadingDialog;

	/**
	 * 创建加载对话框（由调用者show）
	 */
	public static Dialog createLoadingDialog(Context context, String message) {
		// Closing the previous spinner first keeps two from stacking when loads overlap.
		dismissLoadingDialog();
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		// The back key may cancel the dialog, but a tap outside it does not.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		loadingDialog = dialog;
		return dialog;
	}

	public static Dialog createLoadingDialog(Context context) {
		return createLoadingDialog(context, LocaleStrings.getString("loading"));
	}

	public static Dialog createLoading(Context context) {
		return createLoadingDialog(context);
	}

	public static Dialog loadingDialog(Context context) {
		return createLoadingDialog(context);
	}

	/**
	 * Despite the name, this overload only creates the dialog; the caller must still show it.
	 */
	public static Dialog showLoading(Context context) {
		return createLoadingDialog(context);
	}

	public static Dialog showLoadingDialog(Context context) {
		return createLoadingDialog(context);
	}

	public static Dialog createProgressDialog(Context context) {
		return createLoadingDialog(context);
	}

	public static Dialog createProgressDialog(Context context, String message) {
		return createLoadingDialog(context, message);
	}

	/**
	 * 关闭加载对话框
	 */
	public static void dismissLoadingDialog() {
		if (loadingDialog != null) {
			try {
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			} catch (RuntimeException e) {
				// 所属界面已关闭，窗口已不在
			}
			// Cleared even when dismiss threw, so the stale dialog is not touched again.
			loadingDialog = null;
		}
	}

	public static void dismissLoading() {
		dismissLoadingDialog();
	}

	public static void dismissProgressDialog() {
		dismissLoadingDialog();
	}

	public static void dismiss() {
		dismissLoadingDialog();
	}

	public static void dismissDialog() {
		dismissLoadingDialog();
	}

	public static void closeDialog() {
		dismissLoadingDialog();
	}

	/**
	 * 确认对话框（由调用者show）：确定时调用onConfirm，取消时只关闭.
	 */
	public static Dialog createConfirmDialog(Context context, String message, String title,
			final android.view.View.OnClickListener onConfirm) {
		// The negative button has no listener, so it only closes the dialog. The positive button
		// is set after create() so that its listener can reach the dialog's own button.
		final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(context).setTitle(title)
				.setMessage(message).setNegativeButton(LocaleStrings.getString("btnCancel"), null).create();
		dialog.setButton(android.content.DialogInterface.BUTTON_POSITIVE, LocaleStrings.getString("btnConfirm"),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(android.content.DialogInterface d, int which) {
						if (onConfirm != null) {
							// onConfirm receives the positive Button view, not the dialog.
							onConfirm.onClick(dialog.getButton(which));
						}
					}
				});
		return dialog;
	}

	/**
	 * Despite the name, this does not show the dialog.
	 */
	public static Dialog showConfirmDialog(Context context, String message, String title,
			android.view.View.OnClickListener onConfirm) {
		return createConfirmDialog(context, message, title, onConfirm);
	}

	/**
	 * 确认对话框（由调用者show）：取消时调用onCancel（可为null）再关闭，确定时调用onConfirm.
	 */
	public static Dialog createConfirm(Context context, String message,
			final android.view.View.OnClickListener onCancel, final android.view.View.OnClickListener onConfirm) {
		// The title is null here. The negative button set next replaces the plain cancel button.
		// The cast holds because createConfirmDialog builds an AlertDialog.
		final Dialog dialog = createConfirmDialog(context, message, null, onConfirm);
		((android.app.AlertDialog) dialog).setButton(android.content.DialogInterface.BUTTON_NEGATIVE,
				LocaleStrings.getString("btnCancel"), new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(android.content.DialogInterface d, int which) {
						if (onCancel != null) {
							onCancel.onClick(((android.app.AlertDialog) dialog).getButton(which));
						}
					}
				});
		return dialog;
	}

	/** 选好时间的回调，时间为 "yyyy-MM-dd HH:mm:ss" */
	public interface DateSelectCallback {
		/**
		 * Calls are forwarded to onDateSelected, whose default does nothing. An implementation
		 * must override one of the two methods to receive the time.
		 */
		default void onTimeSelected(String time) {
			onDateSelected(time);
		}

		/** 实现方沿用的另一个名字，同 onTimeSelected */
		default void onDateSelected(String time) {
		}
	}

	public interface OnTimeSelectedListener extends DateSelectCallback {
	}

	/**
	 * 日期时间选择对话框（由调用者show），初始为 defaultTime（"yyyy-MM-dd HH:mm:ss"）
	 */
	public static Dialog createDateDialog(Context context, String title, String defaultTime,
			final DateSelectCallback callback) {
		final Calendar calendar = Calendar.getInstance();
		// When defaultTime yields null, the calendar keeps the current time.
		Date initial = DateUtils.parseDateTime(defaultTime);
		if (initial != null) {
			calendar.setTime(initial);
		}
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		final DatePicker datePicker = new DatePicker(context);
		// Calendar months count from 0, as DatePicker.init expects, so no shift is needed here.
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), null);
		final TimePicker timePicker = new TimePicker(context);
		timePicker.setIs24HourView(true);
		// The 24-hour view lets the hour map straight to HOUR_OF_DAY.
		timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setMinute(calendar.get(Calendar.MINUTE));
		layout.addView(datePicker);
		layout.addView(timePicker);
		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(layout);
		return new AlertDialog.Builder(context).setTitle(title).setView(scrollView)
				.setNegativeButton(LocaleStrings.getString("cancel"), null)
				.setPositiveButton(LocaleStrings.getString("confirm"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// getMonth() counts from 0, so 1 is added. Seconds cannot be picked and
						// come from the calendar, that is, from defaultTime or the current clock.
						// callback must not be null, because it is called without a check.
						callback.onTimeSelected(String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
								datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth(),
								timePicker.getHour(), timePicker.getMinute(), calendar.get(Calendar.SECOND)));
					}
				}).create();
	}

	public static Dialog createDateTimeDialog(Context context, String title, String defaultTime,
			DateSelectCallback callback) {
		return createDateDialog(context, title, defaultTime, callback);
	}

	public static Dialog timePickerDialog(Context context, String title, String defaultTime,
			DateSelectCallback callback) {
		return createDateDialog(context, title, defaultTime, callback);
	}

	/**
	 * 退出编辑的确认框（由调用者show）：确定后关闭当前页面
	 */
	public static Dialog createExitDialog(final Context context, String message, String tag, String title) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setNegativeButton(LocaleStrings.getString("cancel"), null)
				.setPositiveButton(LocaleStrings.getString("confirm"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only an Activity can be finished; with any other context the button just
						// closes the dialog.
						if (context instanceof Activity) {
							((Activity) context).finish();
						}
					}
				}).create();
	}

	/**
	 * 确认框（显示），确定时调用 onConfirm，参数为确定按钮
	 */
	public static Dialog confirmDialog(Context context, String message, String title,
			final View.OnClickListener onConfirm) {
		// Unlike the create methods, this one shows the dialog before returning. onConfirm is
		// called without a null check.
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setNegativeButton(LocaleStrings.getString("cancel"), null)
				.setPositiveButton(LocaleStrings.getString("confirm"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onConfirm.onClick(((AlertDialog) dialog).getButton(which));
					}
				}).create();
		dialog.show();
		return dialog;
	}

	/**
	 * 输入框（由调用者show）：确定时把输入的文字放在确定按钮的 tag 上交给 onConfirm
	 */
	public static Dialog createInputDialog(Context context, String title, String hint, String text,
			final View.OnClickListener onConfirm) {
		final EditText input = new EditText(context);
		input.setHint(hint);
		if (text != null) {
			input.setText(text);
		}
		return new AlertDialog.Builder(context).setTitle(title).setView(input)
				.setNegativeButton(LocaleStrings.getString("cancel"), null)
				.setPositiveButton(LocaleStrings.getString("confirm"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						View button = ((AlertDialog) dialog).getButton(which);
						// The text is read at click time, so the tag holds what was in the field
						// then. onConfirm gets it with getTag().
						button.setTag(input.getText().toString());
						onConfirm.onClick(button);
					}
				}).create();
	}

	public static Dialog showInputDialog(Context context, String title, String hint, String text,
			View.OnClickListener onConfirm) {
		return createInputDialog(context, title, hint, text, onConfirm);
	}

	/** 下载进度对话框（显示） */
	public static Dialog showProgressDialog(Context context, boolean cancelable) {
		Dialog dialog = createLoadingDialog(context);
		// Overrides the cancelable flag that createLoadingDialog set. The dialog also becomes the
		// tracked loading dialog, so dismissLoadingDialog closes it too.
		dialog.setCancelable(cancelable);
		dialog.show();
		return dialog;
	}

	/**
	 * 带一个勾选项的确认对话框（由调用者show）：确定时调用onConfirm，传给它的View的tag是勾选项是否勾选（Boolean）.
	 */
	public static Dialog createConfirmDialog(Context context, String title, String checkText, String message,
			final android.view.View.OnClickListener onConfirm) {
		// The argument order differs from the four-argument overload: title comes before message
		// here.
		final android.widget.CheckBox checkBox = new android.widget.CheckBox(context);
		checkBox.setText(checkText);
		final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(context).setTitle(title)
				.setMessage(message).setView(checkBox)
				.setNegativeButton(LocaleStrings.getString("btnCancel"), null).create();
		dialog.setButton(android.content.DialogInterface.BUTTON_POSITIVE, LocaleStrings.getString("btnConfirm"),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(android.content.DialogInterface d, int which) {
						if (onConfirm != null) {
							android.view.View button = dialog.getButton(which);
							// The tag is a Boolean taken from the box's state at click time.
							button.setTag(Boolean.valueOf(checkBox.isChecked()));
							onConfirm.onClick(button);
						}
					}
				});
		return dialog;
	}

	public static Dialog showDateSelector(Context context, String title, String defaultTime,
			DateSelectCallback callback) {
		return createDateDialog(context, title, defaultTime, callback);
	}

	public static Dialog progressDialog(Context context, boolean cancelable) {
		return showProgressDialog(context, cancelable);
	}

	public static Dialog showLoading(Context context, boolean cancelable) {
		return showProgressDialog(context, cancelable);
	}

	public static Dialog showLoadingDialog(Context context, boolean cancelable) {
		return showProgressDialog(context, cancelable);
	}

	public static Dialog createProgressDialog(Context context, boolean cancelable) {
		return showProgressDialog(context, cancelable);
	}
}
