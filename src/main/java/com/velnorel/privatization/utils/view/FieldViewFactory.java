/*
 * Builds small pieces of list and record-page UI: a label/value row, approval-type names and
 * numbers, the footer menu icon map, and the entity that a new-record menu item stands for.
 * getApprovalTypeName and getApprovalType both use array index plus one as the code, so the order
 * of APPROVAL_TYPE_KEYS fixes the codes.
 */
package com.velnorel.privatization.utils.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnorel.privatization.R;
import com.velnorel.privatization.model.RecordMenu;
import com.velnorel.privatization.utils.LocaleStrings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 列表行中“字段名：值”一行的视图
 */
public class FieldViewFactory {

	public static View createFieldView(Context context, String label, String value) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		TextView labelView = new TextView(context);
		// A full-width colon follows the label; the label is grey and the value darker.
		labelView.setText(label + "：");
		labelView.setTextColor(0xFF888888);
		TextView valueView = new TextView(context);
		valueView.setText(value);
		valueView.setTextColor(0xFF333333);
		row.addView(labelView);
		row.addView(valueView);
		return row;
	}

	public static View createLabelValueView(Context context, String label, String value) {
		return createFieldView(context, label, value);
	}

	/**
	 * 字段名与值各用给定的字号（sp）
	 */
	public static View createLabelValueView(Context context, String label, String value, int labelSize, int valueSize) {
		// Relies on createFieldView adding the label first and the value second; the sizes are in
		// sp, TextView's default unit.
		LinearLayout row = (LinearLayout) createFieldView(context, label, value);
		((TextView) row.getChildAt(0)).setTextSize(labelSize);
		((TextView) row.getChildAt(1)).setTextSize(valueSize);
		return row;
	}

	/** 审批类型（1 起）对应的多语言键 */
	public static final String[] APPROVAL_TYPE_KEYS = { "generalApproval", "leaveApproval", "overtimeApproval",
			"businessTravelApproval", "costApproval", "quoteApproval", "contractApproval" };

	/**
	 * 审批类型的显示名：1 普通、2 请假、3 加班、4 出差、5 费用、6 报价、7 合同
	 */
	public static String getApprovalTypeName(Context context, int systemTypeCode) {
		// Codes outside 1 to 7 fall back to the number itself, e.g. 0 gives "0" and 8 gives "8".
		if (systemTypeCode >= 1 && systemTypeCode <= APPROVAL_TYPE_KEYS.length) {
			return LocaleStrings.getString(APPROVAL_TYPE_KEYS[systemTypeCode - 1]);
		}
		return String.valueOf(systemTypeCode);
	}

	/** 记录主页底部菜单各项（按标记）的图标 */
	public static Map<String, Integer> createFooterMenuIcons() {
		// A new map is built on each call; the "allocation" tag maps to the assign icon.
		Map<String, Integer> footerMenuIcons = new HashMap<String, Integer>();
		footerMenuIcons.put("add", R.drawable.footer_menu_add);
		footerMenuIcons.put("comment", R.drawable.footer_menu_comment);
		footerMenuIcons.put("edit", R.drawable.footer_menu_edit);
		footerMenuIcons.put("delete", R.drawable.footer_menu_delete);
		footerMenuIcons.put("allocation", R.drawable.footer_menu_assign);
		footerMenuIcons.put("share", R.drawable.footer_menu_share);
		footerMenuIcons.put("more", R.drawable.footer_menu_more);
		return footerMenuIcons;
	}

	/**
	 * 审批菜单（id 或显示名）对应的审批类型：1 普通、2 请假、3 加班、4 出差、5 费用、6 报价、7 合同；不是审批时为 0
	 */
	public static int getApprovalType(String menu) {
		for (int i = 0; i < APPROVAL_TYPE_KEYS.length; i++) {
			String key = APPROVAL_TYPE_KEYS[i];
			// Matches the key ignoring case, or the localized label exactly, e.g. "LeaveApproval"
			// returns 2; a menu matching no key returns 0.
			if (key.equalsIgnoreCase(menu) || LocaleStrings.get(key).equals(menu)) {
				return i + 1;
			}
		}
		return 0;
	}

	/**
	 * 记录主页新建菜单中点中的一项（tag 为其显示名）要新建的相关实体：配置的菜单取其 id，
	 * 默认菜单按分组取 Activity、Approval、Task，相关项（relateItemsMap：显示名 -> 实体名）取其实体名
	 */
	public static String getEntityByMenuLabel(List<RecordMenu> menus, Object tag, Map<String, String> relateItemsMap) {
		for (RecordMenu menu : menus) {
			// Only leaf items whose label equals tag are considered, and a configured menu id wins
			// over the parent-group defaults.
			if (menu.isParent() || !menu.getMenuLabel().equals(tag)) {
				continue;
			}
			if (menu.getMenuId() != null && menu.getMenuId().length() > 0) {
				return menu.getMenuId();
			}
			if ("fresh".equals(menu.getParentId())) {
				return "Activity";
			} else if ("approval".equals(menu.getParentId())) {
				return "Approval";
			} else if ("task".equals(menu.getParentId())) {
				return "Task";
			} else if (relateItemsMap != null && relateItemsMap.containsKey(menu.getMenuLabel())) {
				return relateItemsMap.get(menu.getMenuLabel());
			}
		}
		return String.valueOf(tag);
	}
}
