package com.velnorel.privatization.model.generic;

import java.io.Serializable;

/**
 * The main part of a draft: the form's values as one JSON object text.
 */
public class DraftRecordData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String entityData;

	public String getEntityData() {
		return entityData;
	}
}
