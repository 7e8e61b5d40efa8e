/*
 * Describes one labelled section by two lists of field names, the fields that may be selected and
 * the fields being shown.
 */
package com.velnorel.privatization.layout;

import java.util.ArrayList;
import java.util.List;

public class SelectableFieldLayoutSection {

	private String sectionLabel;
	/**
	 * Both lists start empty rather than null, but the setters store any list they are given,
	 * including null, and the getters return the stored lists themselves.
	 */
	private List<String> selectableFields = new ArrayList<String>();
	private List<String> showingFields = new ArrayList<String>();

	public String getSectionLabel() {
		return sectionLabel;
	}

	public void setSectionLabel(String sectionLabel) {
		this.sectionLabel = sectionLabel;
	}

	public List<String> getSelectableFields() {
		return selectableFields;
	}

	public void setSelectableFields(List<String> selectableFields) {
		this.selectableFields = selectableFields;
	}

	public List<String> getShowingFields() {
		return showingFields;
	}

	public void setShowingFields(List<String> showingFields) {
		this.showingFields = showingFields;
	}
}
