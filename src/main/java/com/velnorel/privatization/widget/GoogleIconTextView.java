/*
 * Shows an icon-font glyph by turning a hex code point string into one character; text that is not
 * hex is shown as given.
 */
package com.velnorel.privatization.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 显示 Google Material 图标的 TextView：图标以十六进制码点给出（如 "E421"），显示为该码点的字符
 */
public class GoogleIconTextView extends TextView {

	private String iconValue;

	public GoogleIconTextView(Context context) {
		super(context);
	}

	public GoogleIconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GoogleIconTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @param iconValue 图标的十六进制码点
	 */
	public void setIconValue(String iconValue) {
		this.iconValue = iconValue;
		try {
			// The cast keeps only 16 bits, so code points above FFFF don't survive; null also
			// throws NumberFormatException and reaches the fallback.
			setText(String.valueOf((char) Integer.parseInt(iconValue, 16)));
		} catch (NumberFormatException e) {
			setText(iconValue);
		}
	}

}
