/*
 * Carries one customizable list screen: the entity, its key field, a single layout section, the
 * rows of the current page, preset filters and the approval-flow flag. The getters for section,
 * filters and useAuditFlow replace a missing value with a default, so callers need no null checks
 * on them.
 */
package com.velnorel.privatization.model;

import com.velnorel.privatization.layout.components.customizable.CustomizableLayoutSection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 可定制化列表的应答（mobileApp/queryCustomizableListView）：实体、主键字段、
 * 列表布局（一个section）、当前页数据、预设筛选以及是否启用审批流
 */
public class CustomizableListViewJsonEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String entityName;

	private String entityLabel;

	private String idFieldName;

	private CustomizableLayoutSection section;

	private List<Map<String, String>> dataList;

	private List<MobileListFilter> filters;

	private Boolean useAuditFlow;

	public String getEntityName() {
		return entityName;
	}

	public String getEntityLabel() {
		return entityLabel;
	}

	public String getIdFieldName() {
		return idFieldName;
	}

	public CustomizableLayoutSection getSection() {
		// A new empty section is built on each call when none is set and is never stored, so
		// changes made to it are lost.
		return section == null ? new CustomizableLayoutSection() : section;
	}

	public List<Map<String, String>> getDataList() {
		return dataList;
	}

	public void setDataList(List<Map<String, String>> dataList) {
		this.dataList = dataList;
	}

	public List<MobileListFilter> getFilters() {
		return filters == null ? new ArrayList<MobileListFilter>() : filters;
	}

	public Boolean getUseAuditFlow() {
		return useAuditFlow == null ? Boolean.FALSE : useAuditFlow;
	}
}
