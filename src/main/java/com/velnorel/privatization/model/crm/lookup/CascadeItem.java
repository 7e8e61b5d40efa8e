package com.velnorel.privatization.model.crm.lookup;

import java.util.ArrayList;
import java.util.List;

/**
 * One cascade rule touching a lookup field. As the main side (isMain) it names the dependent
 * field (associateField) and the condition field it filters on (relationField); as the associate
 * side it names the main field (mainField) to fill with the result.
 */
public class CascadeItem {

	private boolean main;
	private boolean associate;
	private String mainField;
	private String associateField;
	private String relationField;
	private List<CascadeResultItem> result = new ArrayList<CascadeResultItem>();

	public boolean isMain() {
		return main;
	}

	public boolean isAssociate() {
		return associate;
	}

	public String getMainField() {
		return mainField;
	}

	public String getAssociateField() {
		return associateField;
	}

	public String getRelationField() {
		return relationField;
	}

	public List<CascadeResultItem> getResult() {
		return result == null ? new ArrayList<CascadeResultItem>() : result;
	}
}
