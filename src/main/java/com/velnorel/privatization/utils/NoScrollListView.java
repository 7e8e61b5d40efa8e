/*
 * Changes only measurement: the parent's height limit is replaced with the largest size a
 * MeasureSpec can hold in AT_MOST mode, so ListView measures every row and its own scrolling is no
 * longer needed.
 */
package com.velnorel.privatization.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class NoScrollListView extends ListView {

	public NoScrollListView(Context context) {
		super(context);
	}

	public NoScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 不滚动的列表：按全部行的高度测量，放在 ScrollView 里时也显示全部行 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A spec keeps its size in the low 30 bits and its mode in the top two, so MAX_VALUE
		// shifted right by 2 is the largest size that fits without corrupting the mode.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
