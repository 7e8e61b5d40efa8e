/*
 * Describes what one home panel component shows: its id, type and subtype, key, name, icon,
 * entity, filter SQL, a privilege flag and a menu of create items. Only name, entityName and
 * filterSql can be changed after the object is built.
 */
package com.velnorel.privatization.model.crm;

import com.velnorel.privatization.model.CreateEventItemInfo;

import java.io.Serializable;
import java.util.List;

/**
 * 首页面板组件的内容：类型（SPECIAL、NUMBER、MODULE、QUICK、CHART、TARGET）、实体、筛选条件等
 */
public class Content implements Serializable {

	/**
	 * A fixed version id keeps serialized forms compatible across builds.
	 */
	private static final long serialVersionUID = 1L;

	private String componentId;

	private String type;

	private String specificType;

	private String key;

	private String name;

	private String icon;

	private String entityName;

	private String filterSql;

	/**
	 * A Boolean, so null is possible, and unboxing a null Boolean throws NullPointerException.
	 */
	private Boolean privilege;

	private List<CreateEventItemInfo> menu;

	public String getComponentId() {
		return componentId;
	}

	public String getType() {
		return type;
	}

	public String getSpecificType() {
		return specificType;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getFilterSql() {
		return filterSql;
	}

	public void setFilterSql(String filterSql) {
		this.filterSql = filterSql;
	}

	public Boolean getPrivilege() {
		return privilege;
	}

	public List<CreateEventItemInfo> getMenu() {
		return menu;
	}
}
