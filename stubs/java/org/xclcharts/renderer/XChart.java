/*
 * Plain stand-in for XCL-Charts' XChart (base of its charts: range, padding, titles), for the
 * project's callers.
 */
package org.xclcharts.renderer;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the range and padding for subclasses; setChartRange puts the range at 0,0, and the title
 * and subtitles are only stored.
 */
public abstract class XChart {

	protected float left, top, right, bottom;
	protected float width, height;
	protected float paddingLeft, paddingTop, paddingRight, paddingBottom;
	protected String title = "";
	protected List<String> subtitles = new ArrayList<String>();

	public void setChartRange(float width, float height) {
		this.left = 0;
		this.top = 0;
		this.width = width;
		this.height = height;
		this.right = width;
		this.bottom = height;
	}

	public void setPadding(float left, float top, float right, float bottom) {
		this.paddingLeft = left;
		this.paddingTop = top;
		this.paddingRight = right;
		this.paddingBottom = bottom;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void addSubtitle(String subtitle) {
		subtitles.add(subtitle);
	}

	public abstract boolean render(Canvas canvas) throws Exception;
}
