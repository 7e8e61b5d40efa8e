package com.velnorel.privatization.utils;

/**
 * The loading dialog, as DialogUtils2 keeps it.
 */
public class ProgressDialogUtils {

	public static void dismiss() {
		DialogUtils2.dismiss();
	}
}
