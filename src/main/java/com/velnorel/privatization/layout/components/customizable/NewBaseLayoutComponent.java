package com.velnorel.privatization.layout.components.customizable;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnorel.privatization.R;
import com.velnorel.privatization.adapter.DataChangedListener;
import com.velnorel.privatization.model.CustomizableLayoutField;

/**
 * The base of every field component of the customizable layout engine. It keeps the field's
 * description, works out from the page status and the cell's rights whether the field can be
 * edited and whether it is required, inflates the component's view and remembers the value it
 * started with, so a component can tell whether the user changed it.
 */
public abstract class NewBaseLayoutComponent {

	/**
	 * Told when the user touches a component's input.
	 */
	public interface OnGetFocusListener {
		void onFocus(EditText view, String fieldName);
	}

	protected Context _context;
	protected CustomizableLayoutField _field;
	protected Cell _cell;
	protected String _entityName;
	protected String _fieldName;
	protected String _fieldLabel;
	protected String _fieldType;
	/** NEWPAGE, EDITPAGE or READONLYPAGE */
	protected String _pageStatus;
	protected String _initialValue;
	protected boolean _readonlyStatus;
	protected boolean _required;
	/** 标签在上、输入在下的布局 */
	protected boolean _isDistinguish;

	protected View _componentView;
	protected LinearLayout _layout;
	protected TextView _labelTV;
	protected ImageView _icIV;
	protected ImageView _defaultIV;

	private String _valueForDisplay;
	private boolean _isChangeValue = false;
	private DataChangedListener _dataChangedListener;

	/**
	 * @param initialValue the value the field starts with (the record's value or the default)
	 * @param pageStatus   NEWPAGE, EDITPAGE or READONLYPAGE
	 * @param isDistinguish label above the input instead of beside it
	 */
	public NewBaseLayoutComponent(Context context, CustomizableLayoutField field, Cell cell,
			String initialValue, String pageStatus, boolean isDistinguish) {
		this._context = context;
		this._field = field;
		this._cell = cell;
		this._entityName = field.getEntityName() != null ? field.getEntityName() : cell.getEntity();
		this._fieldName = field.getFieldName();
		this._fieldLabel = field.getDisplayLabel() != null ? field.getDisplayLabel() : "";
		this._fieldType = field.getFieldType() != null ? field.getFieldType() : "";
		this._pageStatus = pageStatus;
		this._initialValue = initialValue != null ? initialValue : "";
		this._isDistinguish = isDistinguish;

		String req = cell.getReq();
		this._required = req != null && !"".equals(req.trim()) && !"false".equalsIgnoreCase(req.trim());

		// 只读：只读页面；新建页无新增权限；编辑页无修改权限；计算字段
		if ("READONLYPAGE".equals(pageStatus)) {
			this._readonlyStatus = true;
		} else if ("NEWPAGE".equals(pageStatus)) {
			this._readonlyStatus = !cell.isCanCreate() || cell.isCompute() || field.isCompute();
		} else if ("EDITPAGE".equals(pageStatus)) {
			this._readonlyStatus = !cell.isCanUpdate() || cell.isCompute() || field.isCompute();
		}

		this._componentView = LayoutInflater.from(context).inflate(layoutFor(this), null);
	}

	private static int layoutFor(NewBaseLayoutComponent component) {
		if (component instanceof NewPickListComponent || component instanceof NewBooleanComponent) {
			return R.layout.zwise_base_layout_component_picklist;
		} else if (component instanceof NewPictureComponent || component instanceof NewAttachmentComponent) {
			return R.layout.zwise_base_layout_component_picture;
		} else if (component instanceof NewSignatureComponent) {
			return R.layout.zwise_base_layout_component_signature;
		}
		return R.layout.zwise_base_layout_component_text;
	}

	/**
	 * Finds the component's row and label, shows the label, and puts the label above the input
	 * when the layout asks for it.
	 */
	protected void initFieldLabel(int layoutId, int labelId) {
		_layout = (LinearLayout) _componentView.findViewById(layoutId);
		_labelTV = (TextView) _componentView.findViewById(labelId);
		_labelTV.setText(_fieldLabel);
		if (_isDistinguish) {
			_layout.setOrientation(LinearLayout.VERTICAL);
		}
	}

	public abstract void setHint(String hint);

	public abstract void requestFocus();

	public abstract String getValue();

	public abstract void setValue(String value);

	/**
	 * Returns whether the listener was attached; components without a text input take none.
	 */
	public boolean bindOnGetFocusListener(OnGetFocusListener getFocusListener) {
		return false;
	}

	public void setDataChangedListener(int editLayoutId, DataChangedListener dataChangedListener) {
		this._dataChangedListener = dataChangedListener;
	}

	public DataChangedListener getDataChangedListener() {
		return _dataChangedListener;
	}

	public String getValueForDisplay() {
		return _valueForDisplay;
	}

	public void setValueForDisplay(String valueForDisplay) {
		this._valueForDisplay = valueForDisplay;
	}

	public void setIsChangeValue(boolean isChangeValue) {
		this._isChangeValue = isChangeValue;
	}

	public boolean isChangeValue() {
		return _isChangeValue;
	}

	public String getFieldName() {
		return _fieldName;
	}

	public String getEntityName() {
		return _entityName;
	}

	public String getDisplayLable() {
		return _fieldLabel;
	}

	public boolean getRequired() {
		return _required;
	}

	public boolean getReadonly() {
		return _readonlyStatus;
	}

	public void setLabelTextColor(int color) {
		if (_labelTV != null) {
			_labelTV.setTextColor(color);
		}
	}

	public ImageView getDefaultImageView() {
		return _defaultIV;
	}

	public ImageView getIcImageView() {
		return _icIV;
	}

	public View getView() {
		return _componentView;
	}
}
