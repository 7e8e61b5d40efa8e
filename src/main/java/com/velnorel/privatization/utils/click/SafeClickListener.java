/*
 * Debounces clicks per listener instance: onClick is final and forwards to onSafeClick only when
 * at least a second has passed since the last accepted click.
 */
package com.velnorel.privatization.utils.click;

import android.os.SystemClock;
import android.view.View;

/**
 * 防重复点击：两次点击间隔小于 MIN_CLICK_INTERVAL 毫秒时，后一次被忽略
 */
public abstract class SafeClickListener implements View.OnClickListener {

	private static final long MIN_CLICK_INTERVAL = 1000;

	private long lastClickTime = 0;

	@Override
	public final void onClick(View v) {
		long now = SystemClock.uptimeMillis();
		// Dropped clicks don't move the window: accepted at 5000 ms, a click at 5400 is dropped
		// and one at 6000 passes.
		if (lastClickTime == 0 || now - lastClickTime >= MIN_CLICK_INTERVAL) {
			lastClickTime = now;
			onSafeClick(v);
		}
	}

	protected abstract void onSafeClick(View v);
}
