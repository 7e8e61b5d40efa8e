/*
 * Plain stand-in for XCL-Charts' FunnelChart, for the project's callers: sorts its steps as told
 * and draws each as a centred bar whose width follows its value, with its label.
 */
package org.xclcharts.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.xclcharts.renderer.XChart;
import org.xclcharts.renderer.XEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Draws each step as a bar centred in the padded plot area, in one equal-height band per step, top
 * first in sort order (NORMAL keeps the given order). A bar's width is plotWidthPercent of the
 * plot width times its value over the largest value; each bar gets a line under it and its label
 * at mid-band. render gives false when there are no steps or no positive range.
 */
public class FunnelChart extends XChart {

	private List<FunnelData> dataSource = new ArrayList<FunnelData>();
	private XEnum.SortType sortType = XEnum.SortType.DESC;
	private XEnum.HorizontalAlign labelAlign = XEnum.HorizontalAlign.CENTER;
	private float plotWidthPercent = 100f;
	private final Paint funnelLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint plotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public void setDataSource(List<FunnelData> dataSource) {
		this.dataSource = dataSource;
	}

	public void setSortType(XEnum.SortType sortType) {
		this.sortType = sortType;
	}

	public void setLabelAlign(XEnum.HorizontalAlign labelAlign) {
		this.labelAlign = labelAlign;
	}

	public void setPlotWidthPercent(float percent) {
		this.plotWidthPercent = percent;
	}

	public Paint getFunnelLinePaint() {
		return funnelLinePaint;
	}

	public Paint getLabelPaint() {
		return labelPaint;
	}

	/** the steps in the order they are drawn, top first */
	public List<FunnelData> getSortedData() {
		List<FunnelData> list = new ArrayList<FunnelData>(dataSource);
		if (sortType == XEnum.SortType.DESC) {
			Collections.sort(list, new Comparator<FunnelData>() {
				public int compare(FunnelData a, FunnelData b) {
					return Float.compare(b.getData(), a.getData());
				}
			});
		} else if (sortType == XEnum.SortType.ASC) {
			Collections.sort(list, new Comparator<FunnelData>() {
				public int compare(FunnelData a, FunnelData b) {
					return Float.compare(a.getData(), b.getData());
				}
			});
		}
		return list;
	}

	@Override
	public boolean render(Canvas canvas) throws Exception {
		List<FunnelData> list = getSortedData();
		if (list.isEmpty() || width <= 0 || height <= 0) {
			return false;
		}
		float max = 0;
		for (FunnelData d : list) {
			max = Math.max(max, d.getData());
		}
		float plotLeft = left + paddingLeft;
		float plotWidth = (right - paddingRight - plotLeft) * plotWidthPercent / 100f;
		float plotTop = top + paddingTop;
		float step = (bottom - paddingBottom - plotTop) / list.size();
		float centre = plotLeft + (right - paddingRight - plotLeft) / 2f;
		for (int i = 0; i < list.size(); i++) {
			FunnelData d = list.get(i);
			float w = max <= 0 ? 0 : plotWidth * d.getData() / max;
			plotPaint.setColor(d.getColor());
			float y = plotTop + i * step;
			canvas.drawRect(centre - w / 2f, y, centre + w / 2f, y + step, plotPaint);
			canvas.drawLine(centre - w / 2f, y + step, centre + w / 2f, y + step, funnelLinePaint);
			float textX = labelAlign == XEnum.HorizontalAlign.LEFT ? plotLeft
					: labelAlign == XEnum.HorizontalAlign.RIGHT ? right - paddingRight
							- labelPaint.measureText(d.getLabel()) : centre
							- labelPaint.measureText(d.getLabel()) / 2f;
			canvas.drawText(d.getLabel(), textX, y + step / 2f, labelPaint);
		}
		return true;
	}
}
