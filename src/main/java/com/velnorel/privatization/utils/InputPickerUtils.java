package com.velnorel.privatization.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Pickers for form inputs.
 */
public class InputPickerUtils {

	public interface OnPickListener {
		void onPick(String value);
	}

	/**
	 * Asks for the province and city in a dialog and writes the answer into the target box.
	 */
	public static void showCityPicker(Context context, final EditText target, final OnPickListener listener) {
		final EditText input = new EditText(context);
		input.setText(target.getText());
		new AlertDialog.Builder(context).setTitle(LocaleStrings.getString("pleaseSelect")).setView(input)
				.setPositiveButton(LocaleStrings.getString("btnConfirm"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String value = input.getText().toString();
						target.setText(value);
						if (listener != null) {
							listener.onPick(value);
						}
					}
				}).setNegativeButton(LocaleStrings.getString("btnCancel"), null).show();
	}
}
