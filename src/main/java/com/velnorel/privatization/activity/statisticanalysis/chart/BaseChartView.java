/*
 * Base for chart views. Subclasses get default bar and line padding converted from dp to pixels
 * for the current screen, plus a fixed eight-color palette indexed from 1.
 */
package com.velnorel.privatization.activity.statisticanalysis.chart;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import org.xclcharts.common.DensityUtil;
import org.xclcharts.view.ChartView;

/**
 * 统计图表的基类：默认的绘图区缩进与按序号取色
 */
public abstract class BaseChartView extends ChartView {

	// 图表配色，按序号循环使用
	private static final int[] CHART_COLORS = { Color.rgb(77, 184, 73),
			Color.rgb(36, 154, 220), Color.rgb(224, 62, 54),
			Color.rgb(255, 165, 0), Color.rgb(164, 92, 204),
			Color.rgb(0, 176, 176), Color.rgb(239, 108, 156),
			Color.rgb(121, 85, 72) };

	public BaseChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** 柱形图、折线图默认的左、上、右、下缩进（px），留出轴与标题的位置 */
	protected int[] getBarLnDefaultSpadding() {
		int[] ltrb = new int[4];
		ltrb[0] = DensityUtil.dip2px(getContext(), 40);
		ltrb[1] = DensityUtil.dip2px(getContext(), 60);
		ltrb[2] = DensityUtil.dip2px(getContext(), 20);
		ltrb[3] = DensityUtil.dip2px(getContext(), 40);
		return ltrb;
	}

	/** 序号从 1 开始 */
	protected int getColorByIndex(int index) {
		// The index is clamped to at least 1 and then wraps. Index 1 gives the first color, 9
		// wraps back to the first, and 0 or any negative value also gives the first.
		return CHART_COLORS[(Math.max(index, 1) - 1) % CHART_COLORS.length];
	}
}
