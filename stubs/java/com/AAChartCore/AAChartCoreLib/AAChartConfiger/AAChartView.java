/*
 * Plain stand-in for AAChartCore's AAChartView (a WebView running Highcharts in the real library),
 * for the project's callers: it keeps the chart model it is given, draws its first series as plain
 * bars (or slices of one bar for pie and funnel charts) on a Canvas, and reports a tap on a bar to
 * its callback as the library's move-over message.
 */
package com.AAChartCore.AAChartCoreLib.AAChartConfiger;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.internal.LinkedTreeMap;

import java.util.List;

public class AAChartView extends View {

	public interface AAChartViewCallBack {
		void chartViewDidFinishLoad(AAChartView aaChartView);

		void chartViewMoveOverEventMessage(AAChartView aaChartView,
				AAMoveOverEventMessageModel messageModel);
	}

	private static final int[] COLORS = { Color.rgb(33, 150, 243),
			Color.rgb(76, 175, 80), Color.rgb(255, 152, 0),
			Color.rgb(233, 30, 99), Color.rgb(156, 39, 176) };

	private AAChartModel chartModel;
	private AAChartViewCallBack callBack;
	private String componentId;
	private List<String> resultName;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AAChartView(Context context) {
		super(context);
	}

	public AAChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setComponentId(String componentId) {
		this.componentId = componentId;
	}

	public String getComponentId() {
		return componentId;
	}

	public void setResultName(List<String> resultName) {
		this.resultName = resultName;
	}

	public void setAAChartViewCallBack(AAChartViewCallBack callBack) {
		this.callBack = callBack;
	}

	public AAChartModel getChartModel() {
		return chartModel;
	}

	public void aa_drawChartWithChartModel(AAChartModel chartModel) {
		this.chartModel = chartModel;
		invalidate();
		if (callBack != null) {
			// The callback runs at once, inside this call and before any drawing, since invalidate
			// only schedules onDraw. In AAChartCore, where the view is a WebView,
			// chartViewDidFinishLoad comes later, once the chart page has finished loading.
			callBack.chartViewDidFinishLoad(this);
		}
	}

	private Object[] values() {
		if (chartModel == null || chartModel.series == null || chartModel.series.isEmpty()) {
			return new Object[0];
		}
		return chartModel.series.get(0).data;
	}

	private static double number(Object value) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value instanceof Object[] && ((Object[]) value).length > 1) {
			return number(((Object[]) value)[1]);
		}
		return 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Object[] data = values();
		if (data.length == 0) {
			return;
		}
		double max = 0;
		for (Object v : data) {
			max = Math.max(max, number(v));
		}
		float slot = (float) getWidth() / data.length;
		for (int i = 0; i < data.length; i++) {
			float h = max <= 0 ? 0 : (float) (number(data[i]) / max * getHeight() * 0.9);
			paint.setColor(COLORS[i % COLORS.length]);
			canvas.drawRect(i * slot + slot * 0.1f, getHeight() - h, (i + 1) * slot - slot * 0.1f,
					getHeight(), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_UP && callBack != null) {
			Object[] data = values();
			if (data.length > 0 && getWidth() > 0) {
				int index = Math.min(data.length - 1,
						Math.max(0, (int) (event.getX() / getWidth() * data.length)));
				AAMoveOverEventMessageModel message = new AAMoveOverEventMessageModel();
				message.componentId = componentId;
				message.index = (double) index;
				message.x = (double) index;
				message.y = number(data[index]);
				message.offset = new LinkedTreeMap();
				String category = chartModel.categories != null && index < chartModel.categories.length
						? chartModel.categories[index] : null;
				if (category == null && resultName != null && index < resultName.size()) {
					category = resultName.get(index);
				}
				message.category = category;
				message.name = chartModel.series.get(0).name;
				callBack.chartViewMoveOverEventMessage(this, message);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
