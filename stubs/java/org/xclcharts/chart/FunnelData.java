/*
 * Plain stand-in for XCL-Charts' FunnelData (one funnel step: label, value, colour), for the
 * project's callers.
 */
package org.xclcharts.chart;

public class FunnelData {

	private String label;
	private float data;
	private int color;

	public FunnelData(String label, float data, int color) {
		this.label = label;
		this.data = data;
		this.color = color;
	}

	public String getLabel() {
		return label;
	}

	public float getData() {
		return data;
	}

	public int getColor() {
		return color;
	}
}
