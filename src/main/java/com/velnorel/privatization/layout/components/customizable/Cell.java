package com.velnorel.privatization.layout.components.customizable;

import java.io.Serializable;

/**
 * One cell of a layout row, as the server sends it: the field it shows (entity and name), its
 * type and length, its default value, whether it is required ("req" non-empty) and what the user
 * may do with it on each page.
 */
public class Cell implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String entity;
	private String type;
	private String label;
	/** 日期字段的精度：1年 2月 3日 4时 5分 6秒 */
	private int length;
	private int rows;
	private int precision;
	private String defaultValue;
	/** 非空即为必填 */
	private String req;
	private boolean readable = true;
	private boolean canCreate = true;
	private boolean canUpdate = true;
	private boolean compute;
	private boolean autoLocation;
	private boolean allowUpload = true;
	private boolean allowPhotograph = true;
	private boolean attendTotal;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEntity() {
		return entity;
	}

	public String getType() {
		return type == null ? "" : type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLabel() {
		return label;
	}

	public int getLength() {
		return length;
	}

	public int getRows() {
		return rows;
	}

	public int getPrecision() {
		return precision;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getReq() {
		return req;
	}

	public boolean isReadable() {
		return readable;
	}

	public boolean isCanCreate() {
		return canCreate;
	}

	public boolean isCanUpdate() {
		return canUpdate;
	}

	public boolean isCompute() {
		return compute;
	}

	public boolean isAutoLocation() {
		return autoLocation;
	}

	public boolean isAllowUpload() {
		return allowUpload;
	}

	public boolean isAllowPhotograph() {
		return allowPhotograph;
	}

	public boolean isAttendTotal() {
		return attendTotal;
	}
}
