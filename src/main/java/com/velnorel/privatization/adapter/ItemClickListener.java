/*
 * Shared callback type for row and control clicks, handing back the clicked view and the bound row
 * map.
 */
package com.velnorel.privatization.adapter;

import android.view.View;

import java.util.Map;

/**
 * 列表子项的单击监听器：回传被点击的视图与该行的数据
 */
public interface ItemClickListener {

	void onClick(View view, Map<String, String> data);
}
