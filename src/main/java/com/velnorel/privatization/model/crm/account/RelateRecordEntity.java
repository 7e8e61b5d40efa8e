/*
 * Holds one linkable record: its id, the entity it belongs to by internal name and by shown label,
 * and the text shown for it. With no setters or constructor, its fields are set only by
 * reflection-based parsing.
 */
package com.velnorel.privatization.model.crm.account;

/**
 * 可关联的一条业务记录（mobileApp/getRelateRecordList 的一项）
 */
public class RelateRecordEntity {

	private String id;
	private String entityName;
	private String entityLabel;
	private String content;

	public String getId() {
		return id;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getEntityLabel() {
		return entityLabel;
	}

	public String getContent() {
		return content;
	}
}
