/*
 * Plain stand-in for AAChartCore's AAMoveOverEventMessageModel (what the chart reports when a point
 * is touched), for the project's callers.
 */
package com.AAChartCore.AAChartCoreLib.AAChartConfiger;

import com.google.gson.internal.LinkedTreeMap;

public class AAMoveOverEventMessageModel {
	public String componentId;
	public String name;
	public String category;
	public LinkedTreeMap offset;
	public Double x;
	public Double y;
	public Double index;
}
