/*
 * Holds one calendar event's id, title, start, end, completion state and type code as strings;
 * only the completion state has a setter, so it can change in place.
 */
package com.velnorel.privatization.model;

/**
 * 日历中的一条活动（event/calendar 返回的一项）
 */
public class CalendarEventModel {

	private String id;
	private String title;
	private String start;
	private String end;
	private String finished;
	private String systemTypeCode;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getStart() {
		return start;
	}

	public String getFinished() {
		return finished;
	}

	public void setFinished(String finished) {
		this.finished = finished;
	}

	public String getSystemTypeCode() {
		return systemTypeCode;
	}
}
