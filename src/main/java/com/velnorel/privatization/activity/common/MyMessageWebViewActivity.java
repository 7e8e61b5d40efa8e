/*
 * Web page screen: a title from "titleValue" sits above a WebView with JavaScript enabled that
 * loads "loadUrl"; without a URL only the title shows.
 */
package com.velnorel.privatization.activity.common;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnorel.privatization.activity.BaseActivity;

/**
 * 网页界面：标题为titleValue，加载loadUrl.
 */
public class MyMessageWebViewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText(getIntent().getStringExtra("titleValue"));
		root.addView(title);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// A WebViewClient makes followed links load inside this WebView instead of going to an
		// outside browser.
		webView.setWebViewClient(new WebViewClient());
		root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		setContentView(root);
		String url = getIntent().getStringExtra("loadUrl");
		if (url != null) {
			webView.loadUrl(url);
		}
	}
}
