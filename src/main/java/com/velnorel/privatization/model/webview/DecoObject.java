package com.velnorel.privatization.model.webview;

import android.content.Context;

/**
 * 报表 WebView 中注册为 "decoObject" 的 js 交互对象，记录报表的 id 与名称
 */
public class DecoObject {

	private Context context;

	private String id;

	private String name;

	public DecoObject(Context context, String id, String name) {
		this.context = context;
		this.id = id;
		this.name = name;
	}
}
