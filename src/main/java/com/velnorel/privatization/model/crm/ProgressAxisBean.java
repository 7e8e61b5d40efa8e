/*
 * A progress axis with its direction string, where "Y" means vertical, and its list of points.
 */
package com.velnorel.privatization.model.crm;

import java.util.List;

/**
 * mobileProgressAxis/getProgressAxis 返回的进展轴：方向（"Y" 竖向，否则横向）及各点
 */
public class ProgressAxisBean {

	private String direction;
	private List<Points> points;

	public String getDirection() {
		return direction;
	}

	public List<Points> getPoints() {
		return points;
	}
}
