package com.velnorel.privatization.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One field filled by a field mapping (customizedSystemCtrl/fieldMappingManager): the target
 * field, its value and, for a reference, the shown label; details holds the detail rows mapped
 * with it.
 */
public class MappingDataJsonEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String destName;
	private String destValue;
	private String destLabel;
	private ArrayList<ArrayList<MappingDataJsonEntity>> details;

	public String getDestName() {
		return destName;
	}

	public String getDestValue() {
		return destValue;
	}

	public String getDestLabel() {
		return destLabel;
	}

	public ArrayList<ArrayList<MappingDataJsonEntity>> getDetails() {
		return details;
	}
}
