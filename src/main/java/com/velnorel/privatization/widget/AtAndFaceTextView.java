/*
 * Shows text with every "@name" for the names in sharingAt coloured blue; setContentText and
 * setContentWithAt only forward to setContent.
 */
package com.velnorel.privatization.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class AtAndFaceTextView extends TextView {

	public AtAndFaceTextView(Context context) {
		super(context);
	}

	public AtAndFaceTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 显示正文，并把其中 @ 到的人（sharingAt，逗号或分号分隔的名字）以醒目的颜色标出
	 */
	public void setContent(String content, String sharingAt) {
		if (content == null) {
			content = "";
		}
		SpannableString text = new SpannableString(content);
		if (sharingAt != null) {
			// Splits on ASCII and full-width commas and semicolons; a blank name leaves just "@"
			// and is skipped.
			for (String name : sharingAt.split("[,;，；]")) {
				String at = "@" + name.trim();
				if (at.length() < 2) {
					continue;
				}
				int from = content.indexOf(at);
				// Each search resumes after the previous match, so "@Ann ... @Ann" gets two spans;
				// a name listed twice adds spans again over the same text.
				while (from >= 0) {
					text.setSpan(new ForegroundColorSpan(Color.rgb(0x1E, 0x88, 0xE5)), from, from + at.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					from = content.indexOf(at, from + at.length());
				}
			}
		}
		setText(text);
	}

	public void setContentText(String content, String sharingAt) {
		setContent(content, sharingAt);
	}

	public void setContentWithAt(String content, String sharingAt) {
		setContent(content, sharingAt);
	}
}
