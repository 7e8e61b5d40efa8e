/*
 * Shows the document whose URI is the intent's data in a full-screen WebView with file access
 * enabled; with no data the view stays blank.
 */
package com.velnorel.privatization.activity.common;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.velnorel.privatization.activity.BaseActivity;

/**
 * 在应用内查看文档（pdf、office）：以WebView显示Intent所带的文件
 */
public class FileShowActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setAllowFileAccess(true);
		setContentView(webView);
		Uri data = getIntent().getData();
		if (data != null) {
			webView.loadUrl(data.toString());
		}
	}
}
