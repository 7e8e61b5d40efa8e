/*
 * Data holder for a layout response, with getters only. None of its collection getters returns
 * null, but they differ: getFields hands back a throwaway empty list when fields is missing, while
 * getData and getDataList create and keep their container so later additions stick.
 */
package com.velnorel.privatization.model;

import com.velnorel.privatization.layout.components.customizable.CustomizableLayout;
import com.velnorel.privatization.layout.components.customizable.CustomizableLayoutSection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's answer to a layout request (mobileApp/queryCustomizableLayout,
 * queryCustomizableEditListLayout): the layout, the fields it shows, and the record's values
 * (data) or the detail rows (dataList).
 */
public class CustomizableLayoutJsonEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String entityName;
	private String entityLabel;
	private String idFieldName;
	private boolean distinguish;
	private boolean useComment;
	private boolean useAuditFlow;
	private CustomizableLayout layout;
	private CustomizableLayoutSection section;
	private List<CustomizableLayoutField> fields = new ArrayList<CustomizableLayoutField>();
	private Map<String, String> data = new HashMap<String, String>();
	private List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();

	public String getEntityName() {
		return entityName;
	}

	public String getEntityLabel() {
		return entityLabel;
	}

	public String getIdFieldName() {
		return idFieldName;
	}

	public boolean isDistinguish() {
		return distinguish;
	}

	public boolean getUseComment() {
		return useComment;
	}

	public boolean getUseAuditFlow() {
		return useAuditFlow;
	}

	public CustomizableLayout getLayout() {
		return layout;
	}

	public CustomizableLayoutSection getSection() {
		return section;
	}

	public List<CustomizableLayoutField> getFields() {
		// When fields is null, the empty list returned is not stored, so anything added to it is
		// lost.
		return fields == null ? new ArrayList<CustomizableLayoutField>() : fields;
	}

	public Map<String, String> getData() {
		// Creating and storing the map here lets a caller put values into getData() even when the
		// response had no data.
		if (data == null) {
			data = new HashMap<String, String>();
		}
		return data;
	}

	public List<Map<String, String>> getDataList() {
		// Same lazy creation as getData, so rows added to the result stay with this object.
		if (dataList == null) {
			dataList = new ArrayList<Map<String, String>>();
		}
		return dataList;
	}
}
