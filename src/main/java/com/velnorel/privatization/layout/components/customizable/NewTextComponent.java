/*
 * Builds a labelled single-line text field for customizable layouts and serves as the base for the
 * text area. In editable mode it sets the input type and length limit from the field type. It
 * warns with a toast when the text fails that type's pattern on focus loss, and it flags the field
 * as changed whenever the text differs from the initial value. Some entity and field pairs replace
 * typing with a city picker or with activities started for a result. In read-only mode the text
 * stays selectable without a keyboard. checkLinkedFieldValue applies the same patterns and returns
 * the message instead of showing it.
 */
package com.velnorel.privatization.layout.components.customizable;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.crm.account.SelectAccountFromBusinessInfoActivity;
import com.velnorel.privatization.activity.crm.account.SelectTagActivity;
import com.velnorel.privatization.model.CustomizableLayoutField;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.InputPickerUtils;

import java.lang.reflect.Method;

public class NewTextComponent extends NewBaseLayoutComponent {
	
	/**
	 * String.matches anchors each pattern to the whole text. The mobile pattern needs 11 digits
	 * starting with 1; the fixed pattern also takes 400 and 800 numbers with an optional hyphen.
	 */
	public static final String MOBILE_PHONE_REGEXP = "^(1[0-9])\\d{9}$";  //手机
	public static final String FIXED_PHONE_REGEXP = "^((0[0-9]{2,3}\\-)?([2-9][0-9]{6,7})+(\\-[0-9]{1,4})?$)|(^400(-)?[0-9]{7})|(^800(-)?[0-9]{7})|((0[1-9][0-9])[\\/*0-9]{8}$)"; //座机
	public static final String EMAIL_REGEXP = "^[A-Za-z0-9]+([-_.%][A-Za-z0-9]+)*@([A-Za-z0-9]+[-.])+[A-Za-z0-9]{2,5}$";  //邮箱
	/**
	 * Five to twelve digits with no leading zero, so 12345 passes and 01234 fails.
	 */
	private static final String QQ_NUMBER_REG = "[1-9][0-9]{4,11}"; //QQ
	/**
	 * An optional scheme, then a host ending in one of the listed suffixes or a dotted four-part
	 * number, then optional ports and an optional path.
	 */
	private static final String URL_REG = "((http|ftp|https|ftps):\\/\\/)?(([a-zA-Z0-9\\._-]+\\.(com|cn|net|co|cc|org|name|info|tv|so|asia|software|lawyer|me|biz|mobi|link|wang|site|online|website|live|tech|video|trade|science|wiki|vip|store|xin|game|mom|work|pub|club|ren|shop|ltd|news))|([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}))(:[0-9]{1,5})*(\\/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?"; //网址
	
	/**
	 * Cleared by setHint when the hint marks the field as outside the user's permission; once
	 * false, setValue no longer writes text.
	 */
	private boolean _isReadable = true;
	/**
	 * Chooses the read-only style: true keeps the text selectable without a keyboard, false
	 * disables the field outright.
	 */
	private boolean _isCopyData=true;
	/**
	 * Protected so subclasses restyle the same EditText the parent set up.
	 */
	protected EditText _fieldInputTV;

	public NewTextComponent(Context context, CustomizableLayoutField customizableLayoutField, Cell cell,
			                String entityName, String fieldName, boolean readonlyStatus) {
		super(context, customizableLayoutField, cell, entityName, fieldName, readonlyStatus);
		initChildrenView();
		// Runs after initChildrenView because _icIV is only assigned there.
		if(!_readonlyStatus&&_entityName.equals("Account")&& _fieldName.equals("accountName") &&WiseApplication.isMessageNotify()){	//非只读、客户名称、显示IC
			_icIV.setVisibility(View.VISIBLE);
		}
	}

	private void initChildrenView() {
		initFieldLabel(R.id.zwise_base_layout_component_horizontal_vertical_view_ll, R.id.zwise_base_layout_component_horizontal_vertical_view_label_tv);
		_fieldInputTV = (EditText) _componentView.findViewById(R.id.zwise_base_layout_component_horizontal_vertical_view_input_tv);
		_icIV = (ImageView) _componentView.findViewById(R.id.zwise_base_layout_component_horizontal_vertical_view_ic_iv);
		_defaultIV = (ImageView) _componentView.findViewById(R.id.zwise_base_layout_component_horizontal_vertical_view_default_iv);
		
		// Each picker listener below replaces the EditText's single touch listener. On ACTION_DOWN
		// it sets TYPE_NULL so no keyboard opens, and it returns false so the field still takes
		// the touch and focus.
		if(!_readonlyStatus){
			setFieldType();
			if((_entityName.equals("Account") ||_entityName.equals("Contact")) && _fieldName.equals("city")){   //客户、联系人关联的省 地址
				_fieldInputTV.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) { 
							_fieldInputTV.setInputType(InputType.TYPE_NULL);
							InputPickerUtils.showCityPicker(view.getContext(), _fieldInputTV, null);
		                }
						return false;
					}
				});	
			}
			
			// Tags open a selection activity for a result with request code 2004, passing the
			// current text and the entity name.
			if((_entityName.equals("Account") ||_entityName.equals("Contact")) && _fieldName.equals("tags")){   //客户、联系人的标签
				_fieldInputTV.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) { 
							_fieldInputTV.setInputType(InputType.TYPE_NULL);
							Intent intent = new Intent(_context, SelectTagActivity.class);
							intent.putExtra("tags",getValue());
							intent.putExtra("entityName",_entityName);
							((Activity) _context).startActivityForResult(intent, 2004);
		                }
						return false;
					}
				});
			}
			
			// Account name always shows the duplicate-check icon; the business-info icon and
			// picker (request code 2018) are added only when isMessageNotify is true.
			if(_entityName.equals("Account")&& _fieldName.equals("accountName")){//客户、客户名称
				_defaultIV.setVisibility(View.VISIBLE);	   //查重IV
				 _defaultIV.setImageResource(R.drawable.a_generic_button_baidu_check_repetition);
				 
				 if(WiseApplication.isMessageNotify()){
					 _icIV.setVisibility(View.VISIBLE);    //企业信息IV
					 
					 _fieldInputTV.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View view, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) { 
								_fieldInputTV.setInputType(InputType.TYPE_NULL);
								Intent intent = new Intent(_context, SelectAccountFromBusinessInfoActivity.class);
								intent.putExtra("accountName",getValue());
								intent.putExtra("entityName",_entityName);
								((Activity) _context).startActivityForResult(intent, 2018);
			                }
							return false;
						}
					});
				 }
			}
		}else{
			if(_isCopyData){
				_fieldInputTV.setKeyListener(null);
				_fieldInputTV.setTextIsSelectable(true);	//支持复制
				// The reflective call is wrapped so any failure is only printed; removing the key
				// listener still blocks typing.
				InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(_fieldInputTV.getWindowToken(), 0);
				try {
					Method method = EditText.class.getMethod("setShowSoftInputOnFocus", new Class[]{boolean.class});
					method.setAccessible(true);
					method.invoke(_fieldInputTV, new Object[]{Boolean.valueOf(false)});
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				_fieldInputTV.setEnabled(false);
				_fieldInputTV.setFocusable(false);
			}
        }
		
		// Applied in both modes; required fields append the localized must-fill note in full-width
		// parentheses.
		if(_required){
			_fieldInputTV.setHint(LocaleStrings.getString("pleaseInput")+"（"+LocaleStrings.getString("mustfill")+"）");
		}else{
			_fieldInputTV.setHint(LocaleStrings.getString("pleaseInput"));
		}
 
	}
	
	private void setFieldType(){
        // A null or unlisted _fieldType leaves the default input type and no length filter. The
        // filters cap phone at 20 characters and mobile at 11.
        if(!"".equals(_fieldType)){
        	if("phone".equalsIgnoreCase(_fieldType)){//固定电话
        		_fieldInputTV.setInputType(InputType.TYPE_CLASS_PHONE);
        		_fieldInputTV.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});
        	}else if("mobilephone".equalsIgnoreCase(_fieldType)){//手机
        		_fieldInputTV.setInputType(InputType.TYPE_CLASS_PHONE);
        		_fieldInputTV.setFilters(new InputFilter[] {new InputFilter.LengthFilter(11)});
        	}else if("qq".equalsIgnoreCase(_fieldType)){//QQ
        		_fieldInputTV.setInputType(InputType.TYPE_CLASS_NUMBER);
        	}else if("url".equalsIgnoreCase(_fieldType)){//网址
        		_fieldInputTV.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        	}else if("email".equalsIgnoreCase(_fieldType)){//邮箱
        		_fieldInputTV.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        	}
        }
        
		// On focus loss this only shows a toast; it never blocks leaving the field or changes the
		// text. An empty field fails every pattern too, so a typed field left blank also warns.
		// The rules mirror checkLinkedFieldValue, so the two must change together.
		_fieldInputTV.setOnFocusChangeListener(new View.OnFocusChangeListener() {  
            public void onFocusChange(View v, boolean hasFocus) {
               if(!hasFocus){  
            	   String value = _fieldInputTV.getText().toString();
            	   if("phone".equalsIgnoreCase(_fieldType)){//固定电话
            		   if (!value.toString().matches(MOBILE_PHONE_REGEXP) && !value.toString().matches(FIXED_PHONE_REGEXP)) {
		           			ToastUtils.showToast(_context, LocaleStrings.getString("enterTheCorrectPhoneNumber"));
	           		   }
           		   }else if("mobilephone".equalsIgnoreCase(_fieldType)){//手机
           			   if(!value.toString().matches(MOBILE_PHONE_REGEXP)){
           				   ToastUtils.showToast(_context, LocaleStrings.getString("enterTheCorrectMobilephoneNumber"));
           			   }
           		   }else if("qq".equalsIgnoreCase(_fieldType)){
		           		if(!value.toString().matches(QQ_NUMBER_REG)){
		           			ToastUtils.showToast(_context, LocaleStrings.getString("enterTheCorrectQQNumber"));
		           		}
           		   }else if("url".equalsIgnoreCase(_fieldType)){
        	 			if(!value.toString().matches(URL_REG)){
	           				ToastUtils.showToast(_context, LocaleStrings.getString("enterTheCorrectUrl"));
	           			}
        		   }else if("email".equalsIgnoreCase(_fieldType)){
        		   		if(!value.toString().matches(EMAIL_REGEXP)){
        		   			ToastUtils.showToast(_context, LocaleStrings.getString("enterTheCorrectEmail"));
        		   		}
        		   }
               }
            }
       });
        
        // Compares the whole text to _initialValue after every edit, so typing the original text
        // back clears the change flag again.
        _fieldInputTV.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
			}
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i,int i2, int i3) {
			}
			@Override
			public void afterTextChanged(Editable editable) {
				String value = editable.toString();
				if(value!=null&&!value.equals(_initialValue)){
					setIsChangeValue(true);
				}else{
					setIsChangeValue(false);
				}
			}
		});
	}
	
	/**
	 * Returns an empty string when the text passes or the field type has no rule; otherwise it
	 * returns the localized message for that type. getValue never returns null here, so the match
	 * calls are made on real text.
	 */
	public String checkLinkedFieldValue(){
		String errorMsg = "";
		String value = getValue();
		if("phone".equalsIgnoreCase(_fieldType)){//固定电话
     		if (!value.toString().matches(MOBILE_PHONE_REGEXP) && !value.toString().matches(FIXED_PHONE_REGEXP)) {
     			errorMsg = LocaleStrings.getString("enterTheCorrectPhoneNumber");
	   		 }
  		 }else if("mobilephone".equalsIgnoreCase(_fieldType)){//手机
  			 if(!value.toString().matches(MOBILE_PHONE_REGEXP)){
  				 errorMsg = LocaleStrings.getString("enterTheCorrectMobilephoneNumber");
  			 }
  		 }else if("qq".equalsIgnoreCase(_fieldType)){
      		if(!value.toString().matches(QQ_NUMBER_REG)){
      			errorMsg = LocaleStrings.getString("enterTheCorrectQQNumber");
      		}
  		 }else if("url".equalsIgnoreCase(_fieldType)){
				if(!value.toString().matches(URL_REG)){
     				errorMsg = LocaleStrings.getString("enterTheCorrectUrl");
     			}
  		 }else if("email".equalsIgnoreCase(_fieldType)){
  		   	if(!value.toString().matches(EMAIL_REGEXP)){
  			   	errorMsg = LocaleStrings.getString("enterTheCorrectEmail");
  		   	}
  		 }
		return errorMsg;
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean bindOnGetFocusListener(final OnGetFocusListener getFocusListener) {
		// Only editable fields get the listener, and it replaces any picker touch listener set
		// during setup. The callback fires on every touch event, not only the first. Returning
		// false keeps normal EditText handling, and the boolean result tells the caller whether
		// binding happened.
		if (getFocusListener != null && !_readonlyStatus) {
			_fieldInputTV.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
					getFocusListener.onFocus(_fieldInputTV, _fieldName);
                    return false;
                }
            });
            return true;
		} else {
			return false;
		}
	}

	@Override
	public void setHint(String hint) {
		// hint must be non-null. Only a hint that starts with isReadable and contains the
		// localized no-permission text marks the field unreadable; the field then shows just that
		// localized text.
		if(hint.startsWith("isReadable")&& hint.contains(LocaleStrings.getString("noVisibleWithinThePermission"))){ //isReadable:非权限
			_isReadable = false;
			_fieldInputTV.setHint(LocaleStrings.getString("noVisibleWithinThePermission"));   //无（权限范围内不可见）
		}else{
			_fieldInputTV.setHint(hint);
		}
	}

	@Override
	public void requestFocus() {
		if(!_readonlyStatus){
			_fieldInputTV.requestFocus();
			// Moves the cursor to the end of the existing text.
			_fieldInputTV.setSelection(_fieldInputTV.getText().length());	//设置光标位置在文本末端
		}
	}

	@Override
	public String getValue() {
		return _fieldInputTV.getText().toString();
	}

	@Override
	public void setValue(String value) {
		// When the field is unreadable the text is not written, but the change flag is still
		// computed from value; a null value counts as unchanged.
		if (_isReadable) {
			_fieldInputTV.setText(value);
		}
		if(value!=null&&!value.equals(_initialValue)){
			setIsChangeValue(true);
		}else{
			setIsChangeValue(false);
		}
	}
	
	public EditText getEditText() {
		return _fieldInputTV;
	}
	
	public boolean isReadable(){
		return this._isReadable;
	}
	
	public ImageView getRepeatIcon(){
		return this._defaultIV;
	}
	
	public ImageView getBusinessImg(){
		return this._icIV;
	}
}
