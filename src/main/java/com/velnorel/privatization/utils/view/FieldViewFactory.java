package com.velnorel.privatization.utils.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnorel.privatization.utils.LocaleStrings;

/**
 * 列表行中“字段名：值”一行的视图
 */
public class FieldViewFactory {

	public static View createFieldView(Context context, String label, String value) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		TextView labelView = new TextView(context);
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
		if (systemTypeCode >= 1 && systemTypeCode <= APPROVAL_TYPE_KEYS.length) {
			return LocaleStrings.getString(APPROVAL_TYPE_KEYS[systemTypeCode - 1]);
		}
		return String.valueOf(systemTypeCode);
	}
}
