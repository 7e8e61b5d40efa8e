/*
 * Holds the summary and plan of a work report. Both fields are settable, so the object can be
 * filled from the form and then turned into the JSON kept in the report's content.
 */
package com.velnorel.privatization.model.crm.fresh;

/**
 * 日报、周报、月报的内容：总结与计划（以 JSON 存在报告的 content 中）
 */
public class FreshReportContent {

	private String sumUp;
	private String plan;

	public String getSumUp() {
		return sumUp;
	}

	public void setSumUp(String sumUp) {
		this.sumUp = sumUp;
	}

	public String getPlan() {
		return plan;
	}

	public void setPlan(String plan) {
		this.plan = plan;
	}
}
