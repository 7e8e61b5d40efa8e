/*
 * Turns the inherited text field into a multi-select picker. When the field is editable, a tap
 * opens a dialog that lists the option labels above a free-text box. Confirming writes the
 * comma-joined labels and any typed text back through setValue. The dialog arrays are rebuilt on
 * every open.
 */
package com.velnorel.privatization.layout.components.customizable;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.velnorel.privatization.R;
import com.velnorel.privatization.model.CustomizableLayoutField;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.StringUtils;
import com.velnorel.privatization.utils.LocaleStrings;

import java.util.ArrayList;
import java.util.List;

public class NewMultiOptionComponent extends NewTextComponent {
	private List<Option> optionItems;

	private String[] optionArray;
	private boolean[] checkedArray;

	private EditText customEdit;
	private ListView multiOptionLV;

	public NewMultiOptionComponent(Context context, CustomizableLayoutField field, Cell cell, String entityName,
			String pageStatus, boolean isDistinguish) {
		super(context, field, cell, entityName, pageStatus, isDistinguish);

		// Not focusable, so a tap reaches the click listener below instead of opening the keyboard
		// for direct typing.
		_fieldInputTV.setFocusable(false);
		optionItems = field.getOptionItems();

		// Read-only fields get no listener, so the dialog never opens for them.
		if (_readonlyStatus == false) {
			_fieldInputTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showOptionItemsDialog(_context, optionItems);
				}
			});
		}

	}

	private void showOptionItemsDialog(Context context, List<Option> items) {
		// With no options the list shows a single placeholder row; the confirm handler recognises
		// it by its text to choose the hint colour.
		if (items.size() <= 0) {
			optionArray = new String[] { LocaleStrings.getString("noOptions") };
			checkedArray = new boolean[] { false };
		} else {
			List<String> optionLabels = new ArrayList<String>();
			int i = 0;
			checkedArray = new boolean[items.size()];
			for (Option option : items) {
				optionLabels.add(option.getLabel());
				// Every row starts unticked on each open; earlier choices are not pre-selected.
				checkedArray[i] = false;
				i++;
			}

			optionArray = optionLabels.toArray(new String[0]);
		}

		// A new box is made on every open and is placed under the list by setView below.
		customEdit = new EditText(_context);
		customEdit.setBackgroundResource(R.color.white);
		customEdit.setHint(LocaleStrings.getString("pleaseEnterTheOptionContent"));

		AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle(LocaleStrings.getString("pleaseSelect"))
				.setMultiChoiceItems(optionArray, checkedArray, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {

					}
				}).setPositiveButton(LocaleStrings.getString("btnConfirm"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String str = "";
						// Adds each ticked row's label plus a comma. For example, rows A, B and C
						// with A and C ticked give "A,C,", which the trim below turns into "A,C";
						// with typed text X the stored value becomes "A,C,X".
						for (int i = 0; i < optionArray.length; i++) {
							if (multiOptionLV.getCheckedItemPositions().get(i)) {
								str += multiOptionLV.getAdapter().getItem(i) + ",";

							}
						}
						String resultStr = customEdit.getText().toString();

						// str is non-empty only when at least one row is still ticked, so
						// positions that were toggled back off are not counted.
						if (str.length() > 0) {

							if (str.length() > 0) {
								str = str.substring(0, str.length() - 1);
							}
							if (!LocaleStrings.getString("noOptions").equals(str)) {
								_fieldInputTV.setTextColor(_context.getResources().getColor(
										R.color.customizable_layout_value_color));
							} else {
								_fieldInputTV.setTextColor(_context.getResources().getColor(
										R.color.customizable_layout_hint_color));
							}
							if (!StringUtils.isEmpty(resultStr)) {
								setValue(str + "," + resultStr);
							} else {
								setValue(str);
							}

						} else if (str.length() <= 0) {
							if (!StringUtils.isEmpty(resultStr)) {
								// With nothing ticked, the typed text is appended to the current
								// value rather than replacing it, e.g. "A,C" plus X gives "A,C,X".
								if (!StringUtils.isEmpty(getValue())) {
									setValue(getValue() + "," + resultStr);
								} else {
									setValue(resultStr);
								}
							} else {
								ToastUtils.showToast(_context, LocaleStrings.getString("noOptionsSelected"));

							}
						}

					}
				}).setNegativeButton(LocaleStrings.getString("btnCancel"), null).create();

		// Assigned after create() and before show(), because the confirm handler reads the ticked
		// positions from this list.
		multiOptionLV = alertDialog.getListView();

		alertDialog.setView(customEdit);

		alertDialog.show();

	}

}
