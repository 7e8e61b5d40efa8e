/*
 * Turns the parent single-line text field into a multi-row text area. Its height comes from the
 * cell's row count. After the parent constructor has built and configured the EditText,
 * setInputStyle resizes the layout and makes the input multi-line and scrollable within that
 * height. A touch listener stops the enclosing scroll container from stealing the gesture while
 * the text itself can still scroll. In read-only mode the text stays selectable but no keyboard is
 * shown.
 */
package com.velnorel.privatization.layout.components.customizable;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velnorel.privatization.R;
import com.velnorel.privatization.model.CustomizableLayoutField;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.DensityUtils;

import java.lang.reflect.Method;

@SuppressLint("ViewConstructor")
@SuppressWarnings("deprecation")
public class NewTextAreaComponent extends NewTextComponent {

    private int rows = 3;

    public NewTextAreaComponent(Context context, CustomizableLayoutField customizableLayoutField, Cell cell,
                                String entityName, String fieldName, boolean readonlyStatus) {
        super(context, customizableLayoutField, cell, entityName, fieldName, readonlyStatus);
        setInputStyle(context);
    }
    
	protected void setInputStyle(Context context) {
		// Rows of 0 or less fall back to 3, and each row gets 22dp. So 5 rows give 110dp converted
		// to pixels, and the default gives 66dp.
		rows = _cell.getRows()>0?_cell.getRows():3;
		int height = DensityUtils.dip2px(context, 22 * rows);
		LinearLayout.LayoutParams fullScreenLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);//宽度填满父布局
		if(_isDistinguish){
			LinearLayout _linearLayout = (LinearLayout) _componentView.findViewById(R.id.zwise_base_layout_component_horizontal_vertical_edittext_view_ll);
	        _linearLayout.setLayoutParams(fullScreenLL); 
		}else{
			_layout.setLayoutParams(fullScreenLL);
			_labelTV.setHeight(height);
		}
		
		_fieldInputTV.setSingleLine(false);
		// Re-enabled here so the field can still scroll and be selected whatever state the parent
		// setup left it in.
		_fieldInputTV.setEnabled(true);//设置为true
		
		if (!_readonlyStatus) {
            // Runs after the parent's constructor, so it replaces any phone, number, URL or email
            // input type set there with multi-line text.
            _fieldInputTV.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
        _fieldInputTV.setVerticalScrollBarEnabled(true);
        _fieldInputTV.setMovementMethod(ScrollingMovementMethod.getInstance());
        _fieldInputTV.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
		_fieldInputTV.setMaxLines(rows);
		// The touch listener checks this tag before it takes over scrolling from the parent.
		_fieldInputTV.setTag("textarea_scroll");
		
		if(_required){
			_fieldInputTV.setHint(LocaleStrings.getString("pleaseInput")+"（"+LocaleStrings.getString("mustfill")+"）");
		}else{
			_fieldInputTV.setHint(LocaleStrings.getString("pleaseInput"));
		}
		
		// Same read-only handling as the parent: the text stays copyable and the keyboard is
		// hidden. Any failure of the reflective call that stops the keyboard showing on focus is
		// printed and ignored.
		if(_readonlyStatus){
			_fieldInputTV.setKeyListener(null);
			_fieldInputTV.setTextIsSelectable(true);	//支持复制
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(_fieldInputTV.getWindowToken(), 0);
			try {
				Method method = EditText.class.getMethod("setShowSoftInputOnFocus", new Class[]{boolean.class});
				method.setAccessible(true);
				method.invoke(_fieldInputTV, new Object[]{Boolean.valueOf(false)});
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
			
		// Returning false lets the default long-press selection still run after the scrollbar is
		// turned off.
		_fieldInputTV.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View view) {
				_fieldInputTV.setVerticalScrollBarEnabled(false);	//长按可以选中复制时关闭滚动条
				_fieldInputTV.setTextIsSelectable(true);	//支持复制
				return false;
			}
		});
		
		// This replaces any touch listener the parent installed, such as the city, tag or
		// business-info pickers. While the text can scroll, the parent is asked not to intercept
		// the gesture and is released on ACTION_UP; returning false keeps the EditText's own
		// handling.
		_fieldInputTV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (null != view.getTag() && view.getTag() instanceof String && "textarea_scroll".equalsIgnoreCase((String) view.getTag())) {
                    if (canVerticalScroll(_fieldInputTV)) {
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                        	view.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                    }
                }
                return false;
            }
        });
    }
	
	private boolean canVerticalScroll(EditText editText) {
		//滚动条滚动的距离
		int scrollY = editText.getScrollY();
		//文本内容的总高度
		int scrollrange = editText.getLayout().getHeight();
		 //textarea控件显示内容的高度(textarea高度-内部文本padding)
		int scrollExtent = editText.getHeight() - editText.getCompoundPaddingTop() -editText.getCompoundPaddingBottom();
		//可滚动的距离
		int scrollDifference = scrollrange - scrollExtent;
		// scrollDifference is content height minus visible height. Example: 300px of content in a
		// 200px view gives 100, and scrollY 0 returns true since 0 < 99. Content of 150px gives
		// -50, and scrollY 0 fails both tests. Any scrollY above 0 returns true.
		if (scrollDifference == 0) {
			return false;
		}
		return (scrollY > 0) || (scrollY < scrollDifference - 1);
	}
}
