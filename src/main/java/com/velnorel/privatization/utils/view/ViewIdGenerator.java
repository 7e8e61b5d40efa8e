package com.velnorel.privatization.utils.view;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids for views made in code, unique in the process and clear of the ids aapt gives
 * (0x7fxxxxxx), as View.generateViewId does.
 */
public class ViewIdGenerator {

	private static final AtomicInteger nextId = new AtomicInteger(1);

	public static int generateViewId() {
		for (;;) {
			final int result = nextId.get();
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF) {
				newValue = 1;
			}
			if (nextId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}

	public static int generateId() {
		return generateViewId();
	}

	public static int generate() {
		return generateViewId();
	}
}
