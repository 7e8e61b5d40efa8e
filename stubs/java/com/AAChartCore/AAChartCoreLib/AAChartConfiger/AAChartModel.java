/*
 * Plain stand-in for AAChartCore's AAChartModel (the chart description the AAChartView draws),
 * for the project's callers: a chart type, a title, the categories and the named series of values.
 */
package com.AAChartCore.AAChartCoreLib.AAChartConfiger;

import java.util.ArrayList;
import java.util.List;

public class AAChartModel {

	public String chartType;
	public String title;
	public String subtitle;
	public boolean stacking;
	public String[] categories = new String[0];
	public List<AASeriesElement> series = new ArrayList<AASeriesElement>();

	public AAChartModel chartType(String chartType) {
		this.chartType = chartType;
		return this;
	}

	public AAChartModel title(String title) {
		this.title = title;
		return this;
	}

	public AAChartModel subtitle(String subtitle) {
		this.subtitle = subtitle;
		return this;
	}

	public AAChartModel stacking(boolean stacking) {
		this.stacking = stacking;
		return this;
	}

	public AAChartModel categories(String[] categories) {
		this.categories = categories;
		return this;
	}

	public AAChartModel series(List<AASeriesElement> series) {
		this.series = series;
		return this;
	}
}
