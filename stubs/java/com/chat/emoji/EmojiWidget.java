// Plain stand-in for the chat-emoji library's EmojiWidget (the emoji keyboard panel), for the
// project's callers: a LinearLayout that keeps the EditText it types into; the emoji set itself is
// not here, so the panel has no keys.
package com.chat.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

public class EmojiWidget extends LinearLayout {

	private EditText editText;

	public EmojiWidget(Context context) {
		super(context);
	}

	public EmojiWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void bindEditText(EditText editText) {
		this.editText = editText;
	}
}
