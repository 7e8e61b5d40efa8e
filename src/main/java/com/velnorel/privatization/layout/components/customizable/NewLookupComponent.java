/*
 * Keeps a lookup's two halves apart: the box holds the shown name and the hidden id view holds the
 * id, each set on its own. Only setIdValue updates the changed flag, comparing the id with the
 * initial value, while the name, relation fields and clear-data flag are just stored for the page
 * that drives the lookup list.
 */
package com.velnorel.privatization.layout.components.customizable;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnorel.privatization.R;
import com.velnorel.privatization.model.CustomizableLayoutField;
import com.velnorel.privatization.utils.LocaleStrings;

/**
 * A reference to a record of another entity. The box shows the record's name; the hidden id view
 * holds its id, which is what gets saved. Touching the box opens the lookup list (wired by the
 * page); relationField narrows that list when a cascade applies.
 */
public class NewLookupComponent extends NewBaseLayoutComponent {

	/**
	 * Protected so subclasses such as the multiple-record lookup reach the same two views.
	 */
	protected EditText _lookupBox;
	protected TextView _lookupIdTV;
	private String _relationField;
	private String _relationFieldShow;
	private boolean _isClearData = false;

	public NewLookupComponent(Context context, CustomizableLayoutField field, Cell cell,
			String fieldValue, String pageStatus, boolean isDistinguish) {
		super(context, field, cell, fieldValue, pageStatus, isDistinguish);
		initFieldLabel(R.id.zwise_base_layout_component_horizontal_vertical_view_ll,
				R.id.zwise_base_layout_component_horizontal_vertical_view_label_tv);
		_lookupBox = (EditText) _componentView.findViewById(R.id.zwise_base_layout_component_horizontal_vertical_view_input_tv);
		_lookupIdTV = (TextView) _componentView.findViewById(R.id.zwise_base_layout_component_view_lookup_id_tv);
		_defaultIV = (ImageView) _componentView.findViewById(R.id.zwise_base_layout_component_horizontal_vertical_view_default_iv);
		_icIV = (ImageView) _componentView.findViewById(R.id.zwise_base_layout_component_horizontal_vertical_view_ic_iv);

		// 不弹出键盘，点击打开查找列表
		_lookupBox.setInputType(InputType.TYPE_NULL);
		_lookupBox.setFocusable(false);
		_lookupBox.setKeyListener(null);
		// Read-only lookups show no arrow icon and no hint; the box still cannot be typed into.
		if (!_readonlyStatus) {
			_defaultIV.setImageResource(R.drawable.a_generic_button_right);
			_defaultIV.setVisibility(View.VISIBLE);
			_lookupBox.setHint(_required ? LocaleStrings.getString("pleaseSelect") + "（"
					+ LocaleStrings.getString("mustfill") + "）" : LocaleStrings.getString("pleaseSelect"));
		}
	}

	@Override
	public void setHint(String hint) {
		_lookupBox.setHint(hint);
	}

	@Override
	public void requestFocus() {
		_lookupBox.requestFocus();
	}

	@Override
	public String getValue() {
		// The shown name, not the id; getIdValue gives the value that identifies the record.
		return _lookupBox.getText().toString();
	}

	@Override
	public void setValue(String value) {
		// Changes only the shown name and leaves the changed flag alone, so a caller setting both
		// must also call setIdValue.
		_lookupBox.setText(value);
	}

	public String getIdValue() {
		return _lookupIdTV.getText().toString();
	}

	/**
	 * The id decides whether the field changed, since the name alone can repeat.
	 */
	public void setIdValue(String idValue) {
		_lookupIdTV.setText(idValue);
		// With initial "42", setIdValue("42") leaves the field unchanged, "43" marks it changed,
		// and null never does; the initial value is never null, since the base constructor turns
		// null into "".
		setIsChangeValue(idValue != null && !idValue.equals(_initialValue)
				&& !("".equals(idValue) && "".equals(_initialValue)));
	}

	public EditText getLookupBox() {
		return _lookupBox;
	}

	public TextView getLookupIdTextView() {
		return _lookupIdTV;
	}

	public ImageView getSearchIcon() {
		return _defaultIV;
	}

	public String getLookupEntity() {
		// Both lookup settings come straight from the field description, not from the cell.
		return _field.getLookupEntity();
	}

	public String getLookupShowFields() {
		return _field.getLookupShowFields();
	}

	public String getRelationField() {
		return _relationField;
	}

	public void setRelationField(String relationField) {
		this._relationField = relationField;
	}

	public String getRelationFieldShow() {
		return _relationFieldShow;
	}

	public void setRelationFieldShow(String relationFieldShow) {
		this._relationFieldShow = relationFieldShow;
	}

	public boolean isClearData() {
		return _isClearData;
	}

	/**
	 * Only stored and returned here.
	 */
	public void setIsClearData(boolean isClearData) {
		this._isClearData = isClearData;
	}
}
