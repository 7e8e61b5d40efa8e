/*
 * Shows a date that can only be picked, never typed: a tap opens the date dialog and, when
 * precision() is 4 or more, a time dialog after it, and the picked Calendar is formatted and
 * handed to setValue. setValue trims both the new value and the initial value to the same width
 * before comparing, so the changed flag ignores the parts the precision hides.
 */
package com.velnorel.privatization.layout.components.customizable;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TimePicker;

import com.velnorel.privatization.R;
import com.velnorel.privatization.model.CustomizableLayoutField;
import com.velnorel.privatization.utils.LocaleStrings;

import java.util.Calendar;
import java.util.Locale;

/**
 * A date or date-time field. The cell's length sets the precision: 1 year, 2 month, 3 day, 4 hour,
 * 5 minute, 6 second; a tap opens the date picker and, from length 4 on, the time picker. The
 * value is the text "yyyy-MM-dd HH:mm:ss" cut to that precision.
 */
public class NewDatePickerComponent extends NewBaseLayoutComponent {

	/**
	 * Text width for each precision, indexed by precision(): 1 gives 4 ("yyyy"), 3 gives 10
	 * ("yyyy-MM-dd"), 5 gives 16 ("yyyy-MM-dd HH:mm"), 6 gives the full 19.
	 */
	private static final int[] WIDTHS = { 10, 4, 7, 10, 13, 16, 19 };

	private EditText _dateTV;

	public NewDatePickerComponent(Context context, CustomizableLayoutField field, Cell cell,
			String fieldValue, String pageStatus, boolean isDistinguish) {
		super(context, field, cell, fieldValue, pageStatus, isDistinguish);
		initFieldLabel(R.id.zwise_base_layout_component_horizontal_vertical_view_ll,
				R.id.zwise_base_layout_component_horizontal_vertical_view_label_tv);
		_dateTV = (EditText) _componentView.findViewById(R.id.zwise_base_layout_component_horizontal_vertical_view_input_tv);
		_defaultIV = (ImageView) _componentView.findViewById(R.id.zwise_base_layout_component_horizontal_vertical_view_default_iv);
		// With no input type, no focus and no key listener the keyboard never appears, so a date
		// can only come from the dialogs.
		_dateTV.setInputType(InputType.TYPE_NULL);
		_dateTV.setFocusable(false);
		_dateTV.setKeyListener(null);

		// Read-only fields get no hint and no click listener, which leaves the shown value fixed.
		if (!_readonlyStatus) {
			_dateTV.setHint(_required ? LocaleStrings.getString("pleaseSelect") + "（"
					+ LocaleStrings.getString("mustfill") + "）" : LocaleStrings.getString("pleaseSelect"));
			_dateTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDatePicker();
				}
			});
		}
	}

	private int precision() {
		int length = _cell.getLength();
		// Any length outside 1 to 6, including 0, falls back to day precision.
		return length >= 1 && length <= 6 ? length : 3;
	}

	private void showDatePicker() {
		// The dialogs open on the current date and time; this one Calendar collects the date and
		// then the time.
		final Calendar calendar = Calendar.getInstance();
		new DatePickerDialog(_context, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				calendar.set(year, month, dayOfMonth);
				if (precision() >= 4) {
					new TimePickerDialog(_context, new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
							calendar.set(Calendar.MINUTE, minute);
							// Seconds are always zero, so at precision 6 a pick ends in ":00"; at
							// precision 4 the minute is asked for but cut off by format.
							calendar.set(Calendar.SECOND, 0);
							setValue(format(calendar));
						}
					}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
				} else {
					setValue(format(calendar));
				}
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

	private String format(Calendar calendar) {
		String full = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
		// For 5 March 2021 14:07 at precision 3, the full text "2021-03-05 14:07:00" is cut to
		// "2021-03-05".
		return full.substring(0, WIDTHS[precision()]);
	}

	/**
	 * The date as shown, the value the form sends when it asks for shown dates.
	 */
	public String getShowDateValue() {
		return _dateTV.getText().toString();
	}

	@Override
	public void setHint(String hint) {
		_dateTV.setHint(hint);
	}

	@Override
	public void requestFocus() {
	}

	@Override
	public String getValue() {
		return _dateTV.getText().toString();
	}

	@Override
	public void setValue(String value) {
		// 按精度截取，例如精度3时 "2020-01-05 10:30" 显示为 "2020-01-05"
		if (value != null && value.length() > WIDTHS[precision()]) {
			value = value.substring(0, WIDTHS[precision()]);
		}
		// With initial "2020-01-05 00:00:00" at precision 3 the trimmed initial is "2020-01-05",
		// so picking that day again leaves the field unchanged. A null value clears the box and
		// never sets the flag.
		String initial = _initialValue;
		if (initial != null && initial.length() > WIDTHS[precision()]) {
			initial = initial.substring(0, WIDTHS[precision()]);
		}
		_dateTV.setText(value);
		setIsChangeValue(value != null && !value.equals(initial));
	}
}
