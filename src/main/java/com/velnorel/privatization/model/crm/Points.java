/*
 * One point on a progress axis: a title, HTML content, and the objectId and entityName of the
 * record it refers to.
 */
package com.velnorel.privatization.model.crm;

/**
 * 进展轴上的一个点：标题、内容（HTML）及对应记录
 */
public class Points {

	private String title;
	private String content;
	private String objectId;
	private String entityName;

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getObjectId() {
		return objectId;
	}

	public String getEntityName() {
		return entityName;
	}
}
