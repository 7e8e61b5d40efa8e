/*
 * Fetches the business information for the "businessId" extra and shows it in one text view, one
 * "key: value" line per entry, once the server answers.
 */
package com.velnorel.privatization.activity.crm.account;

import android.os.Bundle;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.ToastUtils;

import java.util.Map;

/**
 * 企业工商信息：按 businessId 查询并逐项显示
 */
public class AccountBusinessInfomationActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final TextView infoView = new TextView(this);
		setContentView(infoView);
		RequestParams params = new RequestParams();
		params.put("businessId", getIntent().getStringExtra("businessId"));
		HttpUtils.post("mobileApp/getBusinessInfo", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String content) {
				// On error only a toast is shown, and the view stays empty.
				if (JsonUtils.isError(content)) {
					ToastUtils.showToast(AccountBusinessInfomationActivity.this, JsonUtils.getErrorMessage(content));
					return;
				}
				StringBuilder text = new StringBuilder();
				// Lines follow the map's iteration order; for example, {name: X, city: Y} gives
				// "name: X\ncity: Y\n".
				for (Map.Entry<String, String> e : JsonUtils.parseMap(content).entrySet()) {
					text.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
				}
				infoView.setText(text.toString());
			}
		});
	}
}
