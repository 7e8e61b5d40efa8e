// Plain stand-in for the chat-emoji library's EmojiSpan, for the project's callers: an image span
// whose drawable can be swapped, marked reusable once recycled.
package com.chat.emoji.span;

import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

public class EmojiSpan extends DynamicDrawableSpan {

	private Drawable drawable;
	private boolean reusable;

	public EmojiSpan(Drawable drawable) {
		this.drawable = drawable;
	}

	@Override
	public Drawable getDrawable() {
		return drawable;
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
		this.reusable = false;
	}

	public boolean isReusable() {
		return reusable;
	}

	public void recycle() {
		this.drawable = null;
		this.reusable = true;
	}
}
