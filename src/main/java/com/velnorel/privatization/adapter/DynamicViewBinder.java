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
			int id = layout.getResources().getIdentifier(
					idPrefix + "tv" + Character.toUpperCase(name.charAt(0)) + name.substring(1), "id", packageName);
			View view = id == 0 ? null : layout.findViewById(id);
			if (view instanceof TextView) {
				((TextView) view).setText(field.getValue());
			}
		}
	}

	public static void bindRecord(DynamicListViewJsonEntity entity, String idPrefix, ViewGroup layout) {
		bind(entity, idPrefix, layout);
	}
}
