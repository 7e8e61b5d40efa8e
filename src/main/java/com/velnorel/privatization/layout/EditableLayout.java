/*
 * Holds a layout's list of EditableLayoutSection entries, null until setSections is called and
 * kept by reference.
 */
package com.velnorel.privatization.layout;

import java.util.List;

public class EditableLayout {
	
	private List<EditableLayoutSection> sections;

	public List<EditableLayoutSection> getSections() {
		return sections;
	}

	public void setSections(List<EditableLayoutSection> sections) {
		this.sections = sections;
	}

}
