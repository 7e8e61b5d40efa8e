// Plain stand-in for the chat-emoji library's obfuscated entry class a_2, for the project's callers:
// a_2.a().a(context, textView, text) is EmojiManager.getInstance().parseEmoji(context, textView, text).
package com.chat.emoji;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

public class a_2 {

	private static final a_2 INSTANCE = new a_2();

	public static a_2 a() {
		return INSTANCE;
	}

	public SpannableStringBuilder a(Context context, TextView textView, String text) {
		return EmojiManager.getInstance().parseEmoji(context, textView, text);
	}
}
