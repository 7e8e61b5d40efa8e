/*
 * Adds an 18 dp grey circle as the right compound drawable whenever the field has text; a text
 * watcher keeps it in step with the text and a tap released over it empties the field.
 */
package com.velnorel.privatization.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 带清除按钮的输入框：有内容时右侧显示清除按钮，点击清空
 */
public class ClearEditText extends EditText {

	private GradientDrawable clearDrawable;

	public ClearEditText(Context context) {
		super(context);
		init();
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		clearDrawable = new GradientDrawable();
		clearDrawable.setShape(GradientDrawable.OVAL);
		clearDrawable.setColor(Color.parseColor("#FFB0BEC5"));
		int size = (int) (getResources().getDisplayMetrics().density * 18);
		// Bounds must be set by hand because setCompoundDrawables, unlike its IntrinsicBounds
		// variant, draws with the drawable's existing bounds.
		clearDrawable.setBounds(0, 0, size, size);
		updateClearIcon();
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateClearIcon();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void updateClearIcon() {
		// Keeps the current left drawable but sets the top and bottom ones to null each time.
		setCompoundDrawables(getCompoundDrawables()[0], null, length() > 0 ? clearDrawable : null, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The hit zone is everything right of the text area, that is the right padding plus the
		// drawable; clearing the text fires onTextChanged, which removes the icon.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() > getWidth() - getTotalPaddingRight()) {
			setText("");
			return true;
		}
		return super.onTouchEvent(event);
	}
}
