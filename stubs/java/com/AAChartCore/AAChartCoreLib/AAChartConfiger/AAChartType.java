/*
 * Plain stand-in for AAChartCore's AAChartType constants, for the project's callers.
 */
package com.AAChartCore.AAChartCoreLib.AAChartConfiger;

public class AAChartType {
	public static final String Column = "column";
	public static final String Bar = "bar";
	public static final String Line = "line";
	public static final String Pie = "pie";
	public static final String Funnel = "funnel";
}
