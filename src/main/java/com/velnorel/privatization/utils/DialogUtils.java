/*
 * Shows single-choice list dialogs built with AlertDialog.Builder and forwards the tapped index
 * and its text to an ItemSelectListener; the list and array entry points differ only in the input
 * type. Progress and confirm dialogs are passed straight to DialogUtils2.
 */
package com.velnorel.privatization.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * 对话框封装.
 * 
 */
public class DialogUtils {

	public static void showListDialog(Context context, final String title,
			final ArrayList<String> items,
			final ItemSelectListener listener) {
		
		// Copied in list order, so the index reported back matches the position in items.
		String[] strArr = items.toArray(new String[items.size()]);

		// 构造对话框
		showArrayDialog(context, title, strArr, listener);
	}

	public static void showArrayDialog(Context context, final String title,
			final CharSequence[] items, final ItemSelectListener listener) {
		
		// Captured as a final local for the click listener, which maps the clicked index back to
		// its text.
		final CharSequence[] strItems = items;

		AlertDialog.Builder builder = new AlertDialog.Builder(
				context);
		builder.setTitle(title);
		// 设置列表显示，注意设置了列表显示就不要设置builder.setMessage()了，否则列表不起作用。
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// A null listener is allowed; the click is then ignored here.
				if (listener != null) {
					listener.onItemSelected(dialog, item, strItems[item]);
				}
			}
		}).show();
	}

	public interface ItemSelectListener {
		public abstract void onItemSelected(DialogInterface dialog, int index, CharSequence item);
	}

	public static void showItemListDialog(Context context, String title, ArrayList<String> items,
			ItemSelectListener listener) {
		showListDialog(context, title, items, listener);
	}

	public static void showItemDialog(Context context, String title, CharSequence[] items,
			ItemSelectListener listener) {
		showArrayDialog(context, title, items, listener);
	}

	/** 关闭加载中对话框 */
	public static void dismissProgress() {
		DialogUtils2.dismissLoadingDialog();
	}

	/** 加载中对话框（由 dismissProgress 关闭） */
	public static android.app.Dialog createProgressDialog(Context context) {
		return DialogUtils2.createProgressDialog(context);
	}

	/** 确认对话框（由调用者show），确定时调用 onConfirm */
	public static android.app.Dialog createConfirmDialog(Context context, String message, String title,
			android.view.View.OnClickListener onConfirm) {
		return DialogUtils2.createConfirmDialog(context, message, title, onConfirm);
	}
}
