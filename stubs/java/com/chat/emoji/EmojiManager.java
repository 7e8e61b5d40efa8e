// Plain stand-in for the chat-emoji library's EmojiManager, for the project's callers; the real one
// swaps emoji codes such as "[smile]" for images from its own emoji set, which is not here, so the
// text comes back as it is, as spannable text the callers can colour.
package com.chat.emoji;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

public class EmojiManager {

	private static final EmojiManager INSTANCE = new EmojiManager();

	public static EmojiManager getInstance() {
		return INSTANCE;
	}

	public SpannableStringBuilder parseEmoji(Context context, TextView textView, String text) {
		return new SpannableStringBuilder(text == null ? "" : text);
	}

	public SpannableStringBuilder parseEmoji(Context context, String text) {
		return parseEmoji(context, null, text);
	}

	public SpannableString replaceEmoji(Context context, String text) {
		return new SpannableString(parseEmoji(context, null, text));
	}

	public SpannableStringBuilder convertToEmoji(Context context, String text) {
		return parseEmoji(context, null, text);
	}

	/** drops what was cached for the context: nothing is cached here */
	public void release(Context context) {
	}

	public void unregister(Context context) {
	}

	public void unbind(Context context) {
	}
}
