/*
 * Plain stand-in for XCL-Charts' ChartView (a View that draws a chart through render), for the
 * project's callers.
 */
package org.xclcharts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import org.xclcharts.renderer.XChart;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartView extends View {

	private final List<XChart> touchCharts = new ArrayList<XChart>();

	public ChartView(Context context) {
		super(context);
	}

	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** the charts this view answers touches for (panning and scaling in the real library) */
	public void bindTouch(View view, XChart chart) {
		touchCharts.add(chart);
	}

	public abstract void render(Canvas canvas);

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		render(canvas);
	}
}
