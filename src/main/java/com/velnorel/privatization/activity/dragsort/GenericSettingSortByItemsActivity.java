/*
 * Sort-field picker built on the filter picker. Every selected field carries a trailing arrow
 * mark, and refresh gives any unmarked field the descending mark before the parent redraws.
 * Tapping a selected field cycles it from descending to ascending to removed.
 */
package com.velnorel.privatization.activity.dragsort;

import com.velnorel.privatization.model.CustomizableLayoutField;

/**
 * 设置列表的排序字段：与设置筛选项相同，另外点击已选字段在升序（↑）与降序（↓）之间切换，
 * 加入的字段默认降序；移出时去掉标记
 */
public class GenericSettingSortByItemsActivity extends CustomAddFilterItemsActivity {

	private static final String ASC = "\u2191";
	private static final String DESC = "\u2193";

	@Override
	protected void onSelectedFieldClick(int position) {
		CustomizableLayoutField field = selectedFields.get(position);
		String label = field.getDisplayLabel();
		// Only the last character is checked or cut. For example, "Amount↓" becomes "Amount↑", and
		// the next tap turns it into "Amount" and moves it back to otherFields.
		if (label.endsWith(DESC)) {
			field.setDisplayLabel(label.substring(0, label.length() - 1) + ASC);
		} else if (label.endsWith(ASC)) {
			// 第二次点击升序字段时移出
			field.setDisplayLabel(label.substring(0, label.length() - 1));
			otherFields.add(selectedFields.remove(position));
		} else {
			field.setDisplayLabel(label + DESC);
		}
		refresh();
	}

	@Override
	protected void refresh() {
		for (CustomizableLayoutField field : selectedFields) {
			String label = field.getDisplayLabel();
			if (!label.endsWith(ASC) && !label.endsWith(DESC)) {
				field.setDisplayLabel(label + DESC);
			}
		}
		super.refresh();
	}
}
