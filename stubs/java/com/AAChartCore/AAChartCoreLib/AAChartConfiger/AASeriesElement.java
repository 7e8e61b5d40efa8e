/*
 * Plain stand-in for AAChartCore's AASeriesElement (one named series of values), for the project's
 * callers.
 */
package com.AAChartCore.AAChartCoreLib.AAChartConfiger;

public class AASeriesElement {

	public String name;
	public Object[] data = new Object[0];

	public AASeriesElement name(String name) {
		this.name = name;
		return this;
	}

	public AASeriesElement data(Object[] data) {
		this.data = data;
		return this;
	}
}
