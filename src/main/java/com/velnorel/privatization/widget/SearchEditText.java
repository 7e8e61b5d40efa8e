/*
 * Turns certain releases into clicks on top of normal AutoCompleteTextView touch handling; the
 * right-drawable case replaces normal handling, the disabled case follows it.
 */
package com.velnorel.privatization.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

/**
 * 带联想下拉的查找框（查找字段的输入框）。
 * allDrawableTouchedResponse：点到左右图标时也当作点击整个框；alwaysClick：不可编辑时点按也回调单击
 */
public class SearchEditText extends AutoCompleteTextView {

	private boolean allDrawableTouchedResponse = true;
	private boolean alwaysClick;

	public SearchEditText(Context context) {
		super(context);
	}

	public SearchEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SearchEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setAllDrawableTouchedResponse(boolean allDrawableTouchedResponse) {
		this.allDrawableTouchedResponse = allDrawableTouchedResponse;
	}

	public void setAlwaysClick(boolean alwaysClick) {
		this.alwaysClick = alwaysClick;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Index 2 of getCompoundDrawables is the right drawable; the x test puts the release
		// inside the right padding area where that drawable is drawn.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() > getWidth() - getTotalPaddingRight()) {
			if (allDrawableTouchedResponse) {
				performClick();
				// Returning before super skips the text field's own handling of this tap.
				return true;
			}
		}
		boolean handled = super.onTouchEvent(event);
		// A disabled view fires no click on its own, so the click is sent by hand after normal
		// handling.
		if (alwaysClick && event.getAction() == MotionEvent.ACTION_UP && !isEnabled()) {
			performClick();
		}
		return handled;
	}
}
