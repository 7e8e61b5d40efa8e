/*
 * A ViewFlipper that shows each added view for three seconds in turn, with a margin in dp above
 * and below each one.
 */
package com.velnorel.privatization.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

/**
 * 滚动公告栏：依次轮播加入的各项视图
 */
public class MarqueeView extends ViewFlipper {

	private static final int INTERVAL = 3000;

	private int viewMargin;

	public MarqueeView(Context context) {
		super(context);
		setFlipInterval(INTERVAL);
	}

	public MarqueeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFlipInterval(INTERVAL);
	}

	/** 各项上下的间距（dp） */
	public void setViewMargin(int viewMargin) {
		this.viewMargin = viewMargin;
	}

	/** 加入一项；多于一项时开始轮播 */
	public void addItemView(View view) {
		// The margin is converted with the density at add time, e.g. 8 dp at density 2 gives 16
		// px; changing it later only affects views added afterwards, and it is 0 until set.
		int margin = (int) (viewMargin * getResources().getDisplayMetrics().density);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, margin, 0, margin);
		addView(view, params);
		if (getChildCount() > 1 && !isFlipping()) {
			startFlipping();
		}
	}
}
