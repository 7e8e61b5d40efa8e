/*
 * Describes a related record: whether it still exists, its id and entity, a system type, and the
 * owning account and contact. The prefix of entityId identifies the entity.
 */
package com.velnorel.privatization.model;

/**
 * mobileApp/getRelateRecordInfo 的返回：关联记录是否还在、它的实体与所属客户/联系人，
 * 用于打开关联记录对应的页面（entityId 的前缀表示实体，如 "002-" 为客户）
 */
public class RelateRecordInfo {

	private boolean hasRecord;
	private String entityId;
	private String entity;
	private int systemType;
	private String accountId;
	private String accountName;
	private String contactName;

	public boolean getHasRecord() {
		return hasRecord;
	}

	public String getEntityId() {
		return entityId;
	}

	public String getEntity() {
		return entity;
	}

	public int getSystemType() {
		return systemType;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getAccountName() {
		return accountName;
	}

	public String getContactName() {
		return contactName;
	}
}
