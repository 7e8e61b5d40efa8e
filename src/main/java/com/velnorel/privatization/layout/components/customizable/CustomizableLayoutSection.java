package com.velnorel.privatization.layout.components.customizable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A titled group of rows. isSpread other than null or "false" starts the section folded;
 * packUpDetail folds the detail part on new pages.
 */
public class CustomizableLayoutSection implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String isSpread;
	private String isShowFieldName;
	private boolean packUpDetail;
	private List<Row> rows = new ArrayList<Row>();

	public String getTitle() {
		return title;
	}

	public String getIsSpread() {
		return isSpread;
	}

	public String getIsShowFieldName() {
		return isShowFieldName;
	}

	public boolean getPackUpDetail() {
		return packUpDetail;
	}

	public List<Row> getRows() {
		return rows == null ? new ArrayList<Row>() : rows;
	}

	/**
	 * All cells of the section, row after row.
	 */
	public List<Cell> obtainCells() {
		List<Cell> cells = new ArrayList<Cell>();
		for (Row row : getRows()) {
			cells.addAll(row.getCells());
		}
		return cells;
	}
}
