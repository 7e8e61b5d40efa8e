/*
 * Tests whether scrolled content is at its top: list views by their first child's position, web
 * and scroll views by a vertical scroll offset of zero or less.
 */
package com.velnorel.privatization.utils;

import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ScrollView;

/**
 * 判断可滚动控件是否已滚到顶部，供 DragTopLayout 决定是否接管拖动
 */
public class ScrollUtil {

	public static boolean canIntercept(AbsListView listView) {
		// An empty list has nothing to scroll, so it counts as being at the top.
		if (listView.getChildCount() == 0) {
			return true;
		}
		View first = listView.getChildAt(0);
		// The first item must also be fully shown, with its top at or below the list's top
		// padding.
		return listView.getFirstVisiblePosition() == 0
				&& first.getTop() >= listView.getPaddingTop();
	}

	public static boolean canIntercept(WebView webView) {
		return webView.getScrollY() <= 0;
	}

	public static boolean isAtTop(ScrollView scrollView) {
		return scrollView.getScrollY() <= 0;
	}
}
