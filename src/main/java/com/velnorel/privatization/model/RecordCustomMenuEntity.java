/*
 * Holds a record home page's configuration: labels; deleted, comment and approval-flow flags; the
 * tabs with a criteria map; related items; reference-field maps; the create menu; record data; the
 * key field name; the detail entity; and the fields to carry into new related records.
 */
package com.velnorel.privatization.model;

import java.util.List;
import java.util.Map;

/**
 * mobileApp/getCustomMenu 返回的记录首页配置：显示名、页签及其查询条件、相关项、新建菜单等
 */
public class RecordCustomMenuEntity {

	/**
	 * No field has a setter, so callers can only read this configuration.
	 */
	private String showLabel;
	private String entityLabel;
	private boolean deleted;
	private boolean useComment;
	private boolean useAuditFlow;
	private List<Menu> showMenu;
	private Map<String, String> showMenuCriteria;
	private Map<String, String> relateItemsMap;
	private Map<String, List<String>> referenceFieldNameMap;
	private Map<String, List<String>> accountReferenceFieldNameMap;
	private List<RecordMenu> recordMenu;
	private Map<String, String> data;
	private String entityIdName;
	private String detailEntityName;
	private Map<String, String> recordMenuShowFields;

	public String getShowLabel() {
		return showLabel;
	}

	public String getEntityLabel() {
		return entityLabel;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public boolean getUseComment() {
		return useComment;
	}

	public boolean getUseAuditFlow() {
		return useAuditFlow;
	}

	/**
	 * The Map and List getters return the stored objects themselves, so callers that change them
	 * change this entity.
	 */
	public List<Menu> getShowMenu() {
		return showMenu;
	}

	public Map<String, String> getShowMenuCriteria() {
		return showMenuCriteria;
	}

	public Map<String, String> getRelateItemsMap() {
		return relateItemsMap;
	}

	public Map<String, List<String>> getReferenceFieldNameMap() {
		return referenceFieldNameMap;
	}

	/** 从联系人新建客户相关记录时带入的字段 */
	public Map<String, List<String>> getAccountReferenceFieldNameMap() {
		return accountReferenceFieldNameMap;
	}

	public List<RecordMenu> getRecordMenu() {
		return recordMenu;
	}

	public Map<String, String> getData() {
		return data;
	}

	/** 记录的主键字段名 */
	public String getEntityIdName() {
		return entityIdName;
	}

	/** 明细实体名（没有明细时为空） */
	public String getDetailEntityName() {
		return detailEntityName;
	}

	/** 新建相关记录时各实体带入的显示字段（实体名 -> 字段名，以逗号分隔） */
	public Map<String, String> getRecordMenuShowFields() {
		return recordMenuShowFields;
	}
}
