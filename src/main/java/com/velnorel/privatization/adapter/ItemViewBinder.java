/*
 * Lets callers implement onBindView instead of onGetView; the default onGetView forwards every
 * argument, so it plugs in wherever an OnGetViewListener is accepted.
 */
package com.velnorel.privatization.adapter;

import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

/**
 * 适配器生成一行后补充绑定该行视图的回调
 */
public interface ItemViewBinder extends OnGetViewListener {

	void onBindView(int position, View view, ViewGroup parent, Map<String, String> data);

	@Override
	default void onGetView(int position, View view, ViewGroup parent, Map<String, String> data) {
		onBindView(position, view, parent, data);
	}
}
