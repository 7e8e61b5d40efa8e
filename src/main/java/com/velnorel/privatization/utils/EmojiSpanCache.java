/*
 * Pools EmojiSpan objects: getSpan hands out the first cached span that reports itself reusable,
 * rebinding it to the new drawable, and creates and caches a new span only when none is free.
 * recycleAll recycles every span and empties the pool.
 */
package com.velnorel.privatization.utils;

import android.graphics.drawable.Drawable;

import com.chat.emoji.span.EmojiSpan;

import java.util.Vector;

public class EmojiSpanCache {

	private Vector<EmojiSpan> spanCache = new Vector<EmojiSpan>();

	public synchronized EmojiSpan getSpan(Drawable drawable) {
		EmojiSpan span = null;
		span = findReusableSpan(drawable);
		if (span == null) {
			span = new EmojiSpan(drawable);
			spanCache.add(span);
		}

		return span;
	}

	private EmojiSpan findReusableSpan(Drawable drawable) {
		for (EmojiSpan span : spanCache) {
			if (span.isReusable()) {
				span.setDrawable(drawable);
				return span;
			}
		}

		return null;
	}

	public void recycleAll() {
		for (EmojiSpan span : spanCache) {
			span.recycle();
		}
		spanCache.clear();
	}
}
