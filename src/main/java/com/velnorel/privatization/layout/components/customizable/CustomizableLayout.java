package com.velnorel.privatization.layout.components.customizable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The page layout of an entity: its sections and, for a main entity, the detail entity whose rows
 * are edited with it.
 */
public class CustomizableLayout implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean mainEntity;
	private String detailEntityName;
	private String detailIdFieldName;
	private List<CustomizableLayoutSection> sections = new ArrayList<CustomizableLayoutSection>();

	public boolean isMainEntity() {
		return mainEntity;
	}

	public String getDetailEntityName() {
		return detailEntityName;
	}

	public String getDetailIdFieldName() {
		return detailIdFieldName;
	}

	public List<CustomizableLayoutSection> getSections() {
		return sections;
	}

	public void setSections(List<CustomizableLayoutSection> sections) {
		this.sections = sections;
	}
}
