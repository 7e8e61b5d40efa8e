package com.velnorel.privatization.layout.components.customizable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One row of a layout section: the cells shown side by side.
 */
public class Row implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Cell> cells = new ArrayList<Cell>();

	public List<Cell> getCells() {
		return cells == null ? new ArrayList<Cell>() : cells;
	}

}
