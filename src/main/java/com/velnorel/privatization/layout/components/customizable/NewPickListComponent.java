/*
 * Shows a pick-list field as a Spinner whose first row is a "no selection" placeholder, followed
 * by each entry's label. It converts between the label shown and the entry value stored. _propMap
 * maps each label to its value as a string and maps the placeholder to "-1". Selecting a row,
 * whether in code or by the user, recomputes the changed-value flag against _initialValue.
 */
package com.velnorel.privatization.layout.components.customizable;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velnorel.privatization.R;
import com.velnorel.privatization.model.CustomizableLayoutField;
import com.velnorel.privatization.model.PickListEntry;
import com.velnorel.privatization.utils.StringUtils;
import com.velnorel.privatization.utils.LocaleStrings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewPickListComponent extends NewBaseLayoutComponent {

	protected ArrayAdapter<String> _optionSpinnerAdapter;
	/**
	 * Keyed by label, so two entries with the same label share the later entry's value.
	 */
	protected Map<String, String> _propMap;
	protected Map<String, String> _idMap;
	protected Spinner _spinner;
	private List<PickListEntry> _listEntries;

	public NewPickListComponent(Context context, CustomizableLayoutField field, Cell cell, String entityName,
			String pageStatus, boolean isDistinguish) {
		super(context, field, cell, entityName, pageStatus, isDistinguish);
		this._listEntries = field.getListEntries();
		initChildrenView();
	}

	private void initChildrenView() {
		initFieldLabel(R.id.zwise_base_layout_component_horizontal_vertical_picklist_view_ll,
				R.id.zwise_base_layout_component_horizontal_vertical_picklist_view_label_tv);
		_spinner = (Spinner) _componentView
				.findViewById(R.id.zwise_base_layout_component_horizontal_vertical_picklist_view_input_sp);
		_defaultIV = (ImageView) _componentView
				.findViewById(R.id.zwise_base_layout_component_horizontal_vertical_picklist_view_default_iv);

		_propMap = new HashMap<String, String>();
		// Holds label strings only; a row's position follows the placeholder-then-entries order
		// built below.
		_optionSpinnerAdapter = new ArrayAdapter<String>(_context, android.R.layout.simple_spinner_item);
		_optionSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_list_item_checked);
		_spinner.setAdapter(_optionSpinnerAdapter);
		_spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Log.i("TAG", "onItemSelected");
				TextView tv = (TextView) arg1;
				// Row 0 is always the placeholder, so it is drawn in the hint colour.
				if (arg2 == 0) {
					tv.setTextColor(_context.getResources().getColor(R.color.customizable_layout_hint_color));
				} else {
					tv.setTextColor(Color.parseColor("#404040"));
				}
				tv.setTextSize(14);
				tv.setGravity(Gravity.CENTER_VERTICAL);
				String str = _optionSpinnerAdapter.getItem(arg2);
				if (str != null) {
					// The placeholder counts as a change only when the initial value was neither
					// empty nor the placeholder text. A real row counts as a change when its
					// mapped value differs from the initial value, e.g. initial "3" against a row
					// mapped to "5".
					if (LocaleStrings.getString("pickListNoSelrct").equals(str) && !"".equals(_initialValue)
							&& !LocaleStrings.getString("pickListNoSelrct").equals(_initialValue)) {
						setIsChangeValue(true);
					} else if (!"".equals(str) && !LocaleStrings.getString("pickListNoSelrct").equals(str)
							&& !String.valueOf(_propMap.get(str)).equals(_initialValue)) {
						setIsChangeValue(true);
					} else {
						setIsChangeValue(false);
					}
				} else {
					setIsChangeValue(false);
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		_spinner.setSelection(0);
		_spinner.setBackgroundColor(Color.WHITE);
		_optionSpinnerAdapter.add(LocaleStrings.getString("pickListNoSelrct"));
		_propMap.put(LocaleStrings.getString("pickListNoSelrct"), "-1");
		for (PickListEntry entry : _listEntries) {
			_optionSpinnerAdapter.add(entry.getLabel());
			_propMap.put(entry.getLabel(), String.valueOf(entry.getValue()));
		}

		// A read-only field gets a disabled spinner and a hidden indicator image.
		if (_readonlyStatus) {
			_spinner.setEnabled(false);
			_defaultIV.setVisibility(View.GONE);
		} else {
			_spinner.setEnabled(true);
			_defaultIV.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void requestFocus() {

	}

	@Override
	public void setHint(String string) {

	}

	@Override
	public String getValue() {
		// 获得option选项对应的value值
		String str = _propMap.get(_optionSpinnerAdapter.getItem(_spinner.getSelectedItemPosition()));

		// Reading the value also updates the display text to the selected label.
		setValueForDisplay(_optionSpinnerAdapter.getItem(_spinner.getSelectedItemPosition()));

		// The placeholder's "-1" comes back as an empty string, so an empty result means nothing
		// is chosen.
		return "-1".equals(str) ? "" : str;
	}

	@Override
	public void setValue(String value) {
		if (_readonlyStatus) {
			_spinner.setEnabled(false);
		} else {
			_spinner.setEnabled(true);
		}
		String selectedValue = value;
		// Null or empty looks for the entry whose value is -1. A non-numeric value makes
		// Integer.valueOf throw NumberFormatException.
		if ("".equals(value) || value == null) {
			selectedValue = "-1";
		}
		// 遍历下拉列表数据
		for (PickListEntry entry : _listEntries) {
			// If no entry has this value, the selection, display text and change flag all stay as
			// they were.
			if (entry.getValue() == Integer.valueOf(selectedValue).intValue()) {
				_spinner.setSelection(_optionSpinnerAdapter.getPosition(entry.getLabel()));
				setValueForDisplay(entry.getLabel());

				// 判断是否修改了初始值
				if (value != null && !value.equals(_initialValue)) {// 修改了初始值
					setIsChangeValue(true);
				} else {
					setIsChangeValue(false);
				}
				break;
			}
		}

	}

	public void setValueForLabel(String value) {
		if (_readonlyStatus) {
			_spinner.setEnabled(false);
		} else {
			_spinner.setEnabled(true);
		}
		// Defaults to the placeholder and "-1", which are used when value is empty or matches no
		// entry label.
		String str = LocaleStrings.getString("pickListNoSelrct");
		String index = "-1";
		// 遍历下拉列表数据
		if (!StringUtils.isEmpty(value)) {
			for (PickListEntry entry : _listEntries) {
				if (value.equals(entry.getLabel())) {
					index = "" + entry.getValue();
					str = entry.getLabel();
					break;
				}
			}
		}

		// getPosition returns the first row with this label.
		_spinner.setSelection(_optionSpinnerAdapter.getPosition(str));
		setValueForDisplay(str);
		// 判断是否修改了初始值
		if (index != null && !index.equals(_initialValue)) {// 修改了初始值
			setIsChangeValue(true);
		} else {
			setIsChangeValue(false);
		}
	}

}
