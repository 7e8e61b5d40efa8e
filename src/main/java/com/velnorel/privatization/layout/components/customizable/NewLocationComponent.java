package com.velnorel.privatization.layout.components.customizable;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnorel.privatization.R;
import com.velnorel.privatization.model.CustomizableLayoutField;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.LocaleStrings;

/**
 * An address with optional coordinates. The box shows the address; the saved value is the
 * address, and once located, the address, LOCATION_SEPARATOR and "x,y". The locate icon (or the
 * page, for auto-location fields) fills it from the location service.
 */
public class NewLocationComponent extends NewBaseLayoutComponent {

	private EditText _addressET;
	private TextView _inputSaveField;
	private TextView _inputLatLngField;

	public NewLocationComponent(Context context, CustomizableLayoutField field, Cell cell,
			String fieldValue, String pageStatus, boolean isDistinguish) {
		super(context, field, cell, fieldValue, pageStatus, isDistinguish);
		initFieldLabel(R.id.zwise_base_layout_component_horizontal_vertical_view_ll,
				R.id.zwise_base_layout_component_horizontal_vertical_view_label_tv);
		_addressET = (EditText) _componentView.findViewById(R.id.zwise_base_layout_component_horizontal_vertical_view_input_tv);
		_defaultIV = (ImageView) _componentView.findViewById(R.id.zwise_base_layout_component_horizontal_vertical_view_default_iv);
		_inputSaveField = new TextView(context);
		_inputLatLngField = new TextView(context);

		if (_readonlyStatus) {
			_addressET.setKeyListener(null);
		} else {
			_defaultIV.setImageResource(R.drawable.a_generic_button_location);
			_defaultIV.setVisibility(View.VISIBLE);
			_addressET.setHint(_required ? LocaleStrings.getString("pleaseInput") + "（"
					+ LocaleStrings.getString("mustfill") + "）" : LocaleStrings.getString("pleaseInput"));
		}
	}

	/**
	 * Sets the shown address; the saved value becomes that address.
	 */
	public void setInputValue(String address) {
		_addressET.setText(address);
		_inputSaveField.setText(address);
	}

	/**
	 * Adds the coordinates "x,y" to the saved value.
	 */
	public void setInputLatLngValue(String latLng) {
		_inputLatLngField.setText(latLng);
		_inputSaveField.setText(_addressET.getText().toString() + FileDownloader.LOCATION_SEPARATOR + latLng);
	}

	@Override
	public void setHint(String hint) {
		_addressET.setHint(hint);
	}

	@Override
	public void requestFocus() {
		_addressET.requestFocus();
	}

	/**
	 * The saved value; an address typed by hand counts when nothing was located.
	 */
	@Override
	public String getValue() {
		String saved = _inputSaveField.getText().toString();
		String typed = _addressET.getText().toString();
		if ((!saved.equals(typed) && !saved.startsWith(typed + FileDownloader.LOCATION_SEPARATOR)) || "".equals(saved)) {
			return typed;
		}
		return saved;
	}

	@Override
	public void setValue(String value) {
		_inputSaveField.setText(value);
		setIsChangeValue(value != null && !value.equals(_initialValue));
	}

	public EditText getEditText() {
		return _addressET;
	}

	public TextView getInputSaveField() {
		return _inputSaveField;
	}

	public TextView getInputLatLngField() {
		return _inputLatLngField;
	}

	public ImageView getLocationUploadImg() {
		return _defaultIV;
	}

	public String getLocationEntity() {
		return _entityName;
	}
}
