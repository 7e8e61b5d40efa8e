/*
 * Data holder for a field's description, read through getters; only the choice entries and display
 * label can be replaced. The list getters guard against null, and clone gives a shallow copy whose
 * label can change without touching the original.
 */
package com.velnorel.privatization.model;

import com.velnorel.privatization.layout.components.customizable.Option;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The description of one field of an entity as the layout engine needs it: type, label, choices,
 * the lookup target and the field mapping a lookup fills back.
 */
public class CustomizableLayoutField implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private String entityName;
	private String fieldName;
	private String fieldType;
	private String displayLabel;
	private String defaultValue;
	private String dateType;
	private String lookupEntity;
	private String lookupShowFields;
	private boolean isCompute;
	/**
	 * Fields count as readable unless the loaded data says otherwise.
	 */
	private boolean isReadable = true;
	private boolean autoLocation;
	private List<PickListEntry> listEntries = new ArrayList<PickListEntry>();
	private List<Option> optionItems = new ArrayList<Option>();
	private HashMap<String, String> fieldMapping = new HashMap<String, String>();

	public String getEntityName() {
		return entityName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getFieldType() {
		return fieldType;
	}

	public String getDisplayLabel() {
		return displayLabel;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getDateType() {
		return dateType;
	}

	public String getLookupEntity() {
		return lookupEntity;
	}

	public String getLookupShowFields() {
		return lookupShowFields;
	}

	public boolean isCompute() {
		return isCompute;
	}

	public boolean isReadable() {
		return isReadable;
	}

	public boolean getAutoLocation() {
		return autoLocation;
	}

	public List<PickListEntry> getListEntries() {
		// A null list yields a fresh empty list that is not stored, so additions to it are lost;
		// setListEntries attaches new entries.
		return listEntries == null ? new ArrayList<PickListEntry>() : listEntries;
	}

	public void setListEntries(List<PickListEntry> listEntries) {
		this.listEntries = listEntries;
	}

	/**
	 * Same null handling as getListEntries.
	 */
	public List<Option> getOptionItems() {
		return optionItems == null ? new ArrayList<Option>() : optionItems;
	}

	public HashMap<String, String> getFieldMapping() {
		// Returns the stored map itself, with no empty fallback, so changes to it reach this
		// field.
		return fieldMapping;
	}

	public void setDisplayLabel(String displayLabel) {
		this.displayLabel = displayLabel;
	}

	/**
	 * 字段的副本（排序设置中在显示名后加升降序标记时用，不改原字段）
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies field by field: the copy shares the entry lists and mapping map,
		// while setDisplayLabel on the copy swaps only its own label.
		return super.clone();
	}
}
