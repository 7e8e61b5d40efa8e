/*
 * Static factories for QuickActionDialog with either one button or two buttons, added left first,
 * then right. Most methods only delegate to createTwoButtonDialog, showSingleButtonDialog or
 * buildAlert. Whether a dialog comes back already shown depends on which of these it reaches, not
 * on the method's name.
 */
package com.velnorel.privatization.activity.pushchat.widget.dialog;

import android.content.Context;

import com.velnorel.privatization.widget.quickaction.QuickActionDialog;
import com.widget.dialog.callback.ActionCallback;

/**
 * 常用提示对话框.
 */
public class DialogHelper {

	/**
	 * 两个按钮的对话框（由调用者show）
	 */
	public static QuickActionDialog createTwoButtonDialog(Context context, String message, int textSize,
			String leftText, String rightText, ActionCallback leftCallback, ActionCallback rightCallback) {
		// Every two-button method ends here: createChoiceDialog, createConfirmDialog, showConfirm,
		// the two-callback create and showConfirmDialog.
		QuickActionDialog dialog = new QuickActionDialog(context, message, textSize);
		dialog.addButton(leftText, leftCallback);
		dialog.addButton(rightText, rightCallback);
		return dialog;
	}

	/**
	 * 显示只有一个按钮的对话框
	 */
	public static QuickActionDialog showSingleButtonDialog(Context context, String message, String buttonText,
			int textSize, ActionCallback callback) {
		// showAlert, createTip and showMessageDialog all end here, so each of them returns a
		// dialog that is already showing.
		QuickActionDialog dialog = new QuickActionDialog(context, message, textSize);
		dialog.addButton(buttonText, callback);
		dialog.show();
		return dialog;
	}

	/**
	 * 两个选项的对话框（由调用者show）
	 */
	public static QuickActionDialog createChoiceDialog(Context context, String message, int textSize,
			String leftText, String rightText, ActionCallback leftCallback, ActionCallback rightCallback) {
		return createTwoButtonDialog(context, message, textSize, leftText, rightText, leftCallback, rightCallback);
	}

	/**
	 * 显示确认/取消对话框
	 */
	public static QuickActionDialog showConfirmDialog(Context context, String message, int textSize,
			String confirmText, String cancelText, ActionCallback confirmCallback, ActionCallback cancelCallback) {
		// Confirm becomes the left button and cancel the right one.
		QuickActionDialog dialog = createTwoButtonDialog(context, message, textSize, confirmText, cancelText,
				confirmCallback, cancelCallback);
		dialog.show();
		return dialog;
	}

	/**
	 * 确认/取消对话框（由调用者show）
	 */
	public static QuickActionDialog createConfirmDialog(Context context, String message, int textSize,
			String confirmText, String cancelText, ActionCallback confirmCallback, ActionCallback cancelCallback) {
		return createTwoButtonDialog(context, message, textSize, confirmText, cancelText, confirmCallback,
				cancelCallback);
	}

	/**
	 * Returns the dialog without showing it, because it delegates to createConfirmDialog; the
	 * caller must call show().
	 */
	public static QuickActionDialog showConfirm(Context context, String message, int textSize,
			String confirmText, String cancelText, ActionCallback confirmCallback, ActionCallback cancelCallback) {
		return createConfirmDialog(context, message, textSize, confirmText, cancelText, confirmCallback,
				cancelCallback);
	}

	/**
	 * 显示只有一个按钮的提示
	 */
	public static QuickActionDialog showAlert(Context context, String message, String buttonText, int textSize,
			ActionCallback callback) {
		return showSingleButtonDialog(context, message, buttonText, textSize, callback);
	}

	/**
	 * Returns a dialog that is already showing, because the call goes through showAlert to
	 * showSingleButtonDialog.
	 */
	public static QuickActionDialog createTip(Context context, String message, String buttonText, int textSize,
			ActionCallback callback) {
		return showAlert(context, message, buttonText, textSize, callback);
	}

	/**
	 * 只有一个按钮的提示（由调用者show）
	 */
	public static QuickActionDialog buildAlert(Context context, String message, String buttonText, int textSize,
			boolean cancelable, ActionCallback callback) {
		// The only factory that calls setCancelable; every other path leaves QuickActionDialog's
		// own default.
		QuickActionDialog dialog = new QuickActionDialog(context, message, textSize);
		dialog.addButton(buttonText, callback);
		dialog.setCancelable(cancelable);
		return dialog;
	}

	/**
	 * Two overloads share this name: this one takes two button texts and callbacks, and the other
	 * takes one button plus a cancelable flag.
	 */
	public static QuickActionDialog create(Context context, String message, int textSize, String leftText,
			String rightText, ActionCallback leftCallback, ActionCallback rightCallback) {
		return createTwoButtonDialog(context, message, textSize, leftText, rightText, leftCallback, rightCallback);
	}

	public static QuickActionDialog create(Context context, String message, String buttonText, int textSize,
			boolean cancelable, ActionCallback callback) {
		return buildAlert(context, message, buttonText, textSize, cancelable, callback);
	}

	/**
	 * 一个按钮的提示对话框，显示后返回
	 */
	public static QuickActionDialog showMessageDialog(Context context, String message, String buttonText,
			int textSize, ActionCallback callback) {
		return showSingleButtonDialog(context, message, buttonText, textSize, callback);
	}

	/**
	 * 一个按钮的提示对话框（由调用者show）
	 */
	public static QuickActionDialog createMessageDialog(Context context, String message, String buttonText,
			int textSize, boolean cancelable, ActionCallback callback) {
		// Goes through create to buildAlert, so the cancelable flag is applied and the dialog is
		// not shown.
		return create(context, message, buttonText, textSize, cancelable, callback);
	}
}
