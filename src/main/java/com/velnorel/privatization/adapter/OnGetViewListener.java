/*
 * Callback run after an adapter binds a row, given its position, view, parent and row map.
 */
package com.velnorel.privatization.adapter;

import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

/**
 * 适配器构建完一行视图后的回调，供调用方补充该行的显示
 */
public interface OnGetViewListener {

	void onGetView(int position, View view, ViewGroup parent, Map<String, String> data);
}
