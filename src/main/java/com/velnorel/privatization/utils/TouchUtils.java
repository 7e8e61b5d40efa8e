/*
 * Hit-tests a touch against a view in screen coordinates, so the event may come from any view in
 * the window; points on the edges count as inside.
 */
package com.velnorel.privatization.utils;

import android.view.MotionEvent;
import android.view.View;

/**
 * 触摸事件的判断
 */
public class TouchUtils {

	/** 触摸点是否落在 view 的屏幕范围内 */
	public static boolean isInRangeOfView(View view, MotionEvent ev) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		float x = ev.getRawX();
		float y = ev.getRawY();
		return x >= location[0] && x <= location[0] + view.getWidth() && y >= location[1]
				&& y <= location[1] + view.getHeight();
	}
}
