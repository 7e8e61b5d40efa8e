/*
 * Holds a layout's SelectableFieldLayoutSection list, which stays null until setSections; the
 * getter returns that same list reference.
 */
package com.velnorel.privatization.layout;

import java.util.List;

public class SelectableFieldLayout {

	private List<SelectableFieldLayoutSection> sections;

	public List<SelectableFieldLayoutSection> getSections() {
		return sections;
	}

	public void setSections(List<SelectableFieldLayoutSection> sections) {
		this.sections = sections;
	}
	
}
