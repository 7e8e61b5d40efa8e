package com.velnorel.privatization.model.crm.lookup;

import java.util.List;

/**
 * The answer of mobileApp/getCascade: the cascade rules of one lookup field.
 */
public class LookupCascade {

	private List<CascadeItem> cascade;

	public List<CascadeItem> getCascade() {
		return cascade;
	}
}
