/*
 * A row of six equal-width text buttons: five forward taps to an OnWorkToolBarListener, and the
 * sixth toggles a public/private flag kept in privateFlag and shown by updatePrivateButton. The
 * flag is a plain int where 1 means private; isPrivate and getPrivateFlag both return it, and
 * setPrivateFlag restores a stored value. An EditText reference is kept for callers to set and
 * read.
 */
package com.velnorel.privatization.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnorel.privatization.utils.LocaleStrings;

/**
 * 新建活动、工作报告等编辑页底部的工具条：图片、附件、@共享、标签、位置，以及公开/私有开关
 */
public class WorkToolbar extends LinearLayout {

	/** 工具条按钮的回调，由编辑页实现 */
	public interface OnWorkToolBarListener {
		void onToolbarPhoto();

		void onToolbarAttachment();

		void onToolbarShare();

		void onToolbarTag();

		void onToolbarLocation();
	}

	private EditText inputEditText;
	private OnWorkToolBarListener listener;
	/**
	 * 0 is public and 1 private; a tap only flips between these two, but setPrivateFlag stores any
	 * int, and every value other than 1 is shown as public.
	 */
	private int privateFlag = 0;
	private TextView privateButton;

	public WorkToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		addButton("photo", "Photo", new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read at tap time, so each handler checks for null and a listener
				// set later still takes effect.
				if (listener != null) {
					listener.onToolbarPhoto();
				}
			}
		});
		addButton("attachment", "File", new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onToolbarAttachment();
				}
			}
		});
		addButton("share", "@", new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onToolbarShare();
				}
			}
		});
		addButton("tag", "#", new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onToolbarTag();
				}
			}
		});
		addButton("location", "Place", new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onToolbarLocation();
				}
			}
		});
		// Starts with empty text; updatePrivateButton below fills it in, and it can only run once
		// privateButton has been assigned here.
		privateButton = addButton("private", "", new OnClickListener() {
			@Override
			public void onClick(View v) {
				privateFlag = privateFlag == 0 ? 1 : 0;
				updatePrivateButton();
			}
		});
		updatePrivateButton();
	}

	/**
	 * Width 0 with weight 1 gives each button an equal share of the row; the tag string names the
	 * button so it can be found with findViewWithTag.
	 */
	private TextView addButton(String tag, String text, OnClickListener clickListener) {
		TextView button = new TextView(getContext());
		button.setTag(tag);
		button.setText(text);
		button.setGravity(Gravity.CENTER);
		button.setTextColor(Color.DKGRAY);
		button.setOnClickListener(clickListener);
		addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return button;
	}

	private void updatePrivateButton() {
		// The label comes from LocaleStrings by key, and the private state also switches to its
		// own text colour.
		privateButton.setText(LocaleStrings.get(privateFlag == 1 ? "private" : "public"));
		privateButton.setTextColor(privateFlag == 1 ? Color.rgb(0xD3, 0x2F, 0x2F) : Color.DKGRAY);
	}

	/** 工具条插入的内容（如 @ 的人）写入的输入框 */
	public void setInputEditText(EditText editText) {
		this.inputEditText = editText;
	}

	public EditText getInputEditText() {
		return inputEditText;
	}

	public void setOnWorkToolBarListeners(OnWorkToolBarListener listener) {
		this.listener = listener;
	}

	/** 1 为私有，0 为公开 */
	public int isPrivate() {
		return privateFlag;
	}

	public int getPrivateFlag() {
		return privateFlag;
	}

	/** 编辑页按记录的 isPrivate 设置开关 */
	public void setPrivateFlag(int privateFlag) {
		// The button is refreshed so its label matches the restored value.
		this.privateFlag = privateFlag;
		updatePrivateButton();
	}
}
