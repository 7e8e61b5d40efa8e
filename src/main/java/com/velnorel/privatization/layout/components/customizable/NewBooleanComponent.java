/*
 * Maps a yes/no field onto a three-row spinner whose positions line up with VALUES, so the
 * selected position turns straight into the stored code. User selection and setValue both refresh
 * the display text and the changed flag, comparing the chosen code with the initial value after
 * toStoredValue normalizes it.
 */
package com.velnorel.privatization.layout.components.customizable;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import com.velnorel.privatization.R;
import com.velnorel.privatization.model.CustomizableLayoutField;
import com.velnorel.privatization.utils.LocaleStrings;

/**
 * A yes/no field shown as a spinner: no selection, yes ("1") or no ("0"). The shown text is kept
 * as the display value.
 */
public class NewBooleanComponent extends NewBaseLayoutComponent {

	/**
	 * Stored code by spinner position: 0 no choice, 1 yes, 2 no; the adapter rows below must be
	 * added in this same order.
	 */
	private static final String[] VALUES = { "", "1", "0" };

	private Spinner _spinner;
	private ArrayAdapter<String> _adapter;

	public NewBooleanComponent(Context context, CustomizableLayoutField field, Cell cell,
			String fieldValue, String pageStatus, boolean isDistinguish) {
		super(context, field, cell, fieldValue, pageStatus, isDistinguish);
		initFieldLabel(R.id.zwise_base_layout_component_horizontal_vertical_picklist_view_ll,
				R.id.zwise_base_layout_component_horizontal_vertical_picklist_view_label_tv);
		_spinner = (Spinner) _componentView.findViewById(R.id.zwise_base_layout_component_horizontal_vertical_picklist_view_input_sp);
		_defaultIV = (ImageView) _componentView.findViewById(R.id.zwise_base_layout_component_horizontal_vertical_picklist_view_default_iv);

		_adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
		_adapter.setDropDownViewResource(android.R.layout.simple_list_item_checked);
		_adapter.add(LocaleStrings.getString("pickListNoSelrct"));
		_adapter.add(LocaleStrings.getString("yes"));
		_adapter.add(LocaleStrings.getString("no"));
		_spinner.setAdapter(_adapter);
		// A read-only field keeps its spinner disabled and hides the default icon.
		_spinner.setEnabled(!_readonlyStatus);
		_defaultIV.setVisibility(_readonlyStatus ? View.GONE : View.VISIBLE);
		_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the placeholder row, so it shows as empty text. If the initial
				// value is "true", choosing yes gives "1" against the normalized "1", and the
				// field counts as unchanged.
				setValueForDisplay(position == 0 ? "" : _adapter.getItem(position));
				setIsChangeValue(!VALUES[position].equals(toStoredValue(_initialValue)));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public void setHint(String hint) {
	}

	@Override
	public void requestFocus() {
	}

	@Override
	public String getValue() {
		// Returns the code, not the shown label; at position 0 this yields "".
		return VALUES[_spinner.getSelectedItemPosition()];
	}

	/**
	 * Takes "1"/"true" as yes and "0"/"false" as no; anything else clears the choice.
	 */
	@Override
	public void setValue(String value) {
		int position = 0;
		if ("1".equals(value) || "true".equalsIgnoreCase(value)) {
			position = 1;
		} else if ("0".equals(value) || "false".equalsIgnoreCase(value)) {
			position = 2;
		}
		_spinner.setSelection(position);
		setValueForDisplay(position == 0 ? "" : _adapter.getItem(position));
		// A null value lands on position 0 but never marks the field changed; setValue("0") on a
		// field that started as "false" also leaves it unchanged.
		setIsChangeValue(value != null && !VALUES[position].equals(toStoredValue(_initialValue)));
	}

	/**
	 * Turns "true" and "false" in any case into "1" and "0" so both spellings compare equal; other
	 * text, "" and null come back as they are.
	 */
	private static String toStoredValue(String value) {
		if ("1".equals(value) || "true".equalsIgnoreCase(value)) {
			return "1";
		} else if ("0".equals(value) || "false".equalsIgnoreCase(value)) {
			return "0";
		}
		return value;
	}
}
