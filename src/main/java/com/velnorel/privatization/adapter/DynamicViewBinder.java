package com.velnorel.privatization.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnorel.privatization.model.DynamicListViewJsonEntity;

import java.util.Map;

/**
 * 把列表数据第一行的字段值填入布局中对应的文本控件：字段 xxx 对应 id 为 前缀 + "tv" + Xxx 的控件
 * （如前缀 "event_phone_" 的 content 填入 event_phone_tvContent）
 */
public class DynamicViewBinder {

	public static void bind(DynamicListViewJsonEntity entity, String idPrefix, ViewGroup layout) {
		if (entity == null || entity.getData() == null || entity.getData().isEmpty()) {
			return;
		}
		String packageName = layout.getContext().getPackageName();
		for (Map.Entry<String, String> field : entity.getData().get(0).entrySet()) {
			String name = field.getKey();
			if (name.length() == 0) {
				continue;
			}
			int id = layout.getResources().getIdentifier(tvIdName(idPrefix, name), "id", packageName);
			View view = id == 0 ? null : layout.findViewById(id);
			if (view instanceof TextView) {
				((TextView) view).setText(field.getValue());
			}
		}
	}

	/** The id name of a field's text view: prefix + "tv" + the field with its first letter capitalised */
	public static String tvIdName(String idPrefix, String field) {
		return idPrefix + "tv" + (field.isEmpty() ? field : Character.toUpperCase(field.charAt(0)) + field.substring(1));
	}

	public static void bindRecord(DynamicListViewJsonEntity entity, String idPrefix, ViewGroup layout) {
		bind(entity, idPrefix, layout);
	}
}
