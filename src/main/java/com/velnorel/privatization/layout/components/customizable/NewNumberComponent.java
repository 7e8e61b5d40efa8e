/*
 * Restricts the text field to numeric input and reports an edit to a data-changed listener when
 * the field loses focus. The text watcher and focus listener are attached only when
 * setDataChangedListener is called. They share the _dataChanged flag: gaining focus clears it, any
 * text edit sets it, and losing focus checks it.
 */
package com.velnorel.privatization.layout.components.customizable;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;

import com.velnorel.privatization.adapter.DataChangedListener;
import com.velnorel.privatization.model.CustomizableLayoutField;
import com.velnorel.privatization.utils.LocaleStrings;

public class NewNumberComponent extends NewTextComponent {

	private boolean _dataChanged = false;

	public NewNumberComponent(Context context, CustomizableLayoutField field, Cell cell, String entityName,
			String pageStatus, boolean isDistinguish) {
		super(context, field, cell, entityName, pageStatus, isDistinguish);

		// Compared with both the label and the name, ignoring case. A match allows signed integers
		// only; otherwise a decimal point is also allowed.
		if (_fieldLabel.equalsIgnoreCase(LocaleStrings.getString("field_number_int"))
				|| _fieldName.equalsIgnoreCase(LocaleStrings.getString("field_number_int"))) {
			_fieldInputTV.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		} else {
			_fieldInputTV.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
	}

	@Override
	public void setDataChangedListener(final int editLayoutId, DataChangedListener dataChangedListener) {
		super.setDataChangedListener(editLayoutId, dataChangedListener);

		// Each call adds another TextWatcher, while the focus listener is replaced.
		setTextChangedListener();
		setOnFocusChangeListener(editLayoutId);
	}

	private void setTextChangedListener() {
		_fieldInputTV.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				_dataChanged = true; // 内容发生改变
				if (s.toString() != null && !s.toString().equals(_initialValue)) {
					// The field counts as changed while its text differs from the initial value,
					// so typing the original text back clears the mark.
					setIsChangeValue(true);
				} else {
					setIsChangeValue(false);
				}

			}
		});
	}

	private void setOnFocusChangeListener(final int editLayoutId) {
		_fieldInputTV.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {
					// 此处为得到焦点时的处理内容
					_dataChanged = false;

				} else {
					// 此处为失去焦点时的处理内容
					if (_dataChanged == true) {

						// Runs only when focus is lost after an edit and a listener is set; the
						// layout id tells the listener which field changed.
						if (getDataChangedListener() != null) {
							getDataChangedListener().onDataChanged(editLayoutId);
						}
					}

				}
			}
		});
	}
}
