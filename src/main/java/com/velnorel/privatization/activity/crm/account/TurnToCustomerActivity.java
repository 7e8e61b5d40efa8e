/*
 * Loads one public-pool account by the id in the AccountPoolId extra, shows its name, address,
 * phone and pool as four lines, and on confirm asks the server to claim it. The display query and
 * the claim are independent requests. The confirm button works before the details arrive, since
 * turnToCustomer needs only accountPoolId. The screen finishes with RESULT_OK only when the claim
 * reply has no error; otherwise it stays open after a toast.
 */
package com.velnorel.privatization.activity.crm.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;

import java.util.Map;

/**
 * 把公海中的客户转为自己的客户：显示该客户（名称、地址、电话），确认后提交 mobileAccountPool/retweet；
 * 成功时把该客户的 accountPoolId 返回给调用者，由它从公海列表中去掉
 */
public class TurnToCustomerActivity extends BaseActivity {

	private String accountPoolId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		accountPoolId = getIntent().getStringExtra("AccountPoolId");
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		final TextView accountView = new TextView(this);
		Button confirmButton = new Button(this);
		confirmButton.setText(LocaleStrings.get("btnConfirm"));
		root.addView(accountView);
		root.addView(confirmButton);
		setContentView(root);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				turnToCustomer();
			}
		});

		RequestParams params = new RequestParams();
		params.put("entityName", "AccountPool");
		// The requested columns are joined with @@@, the separator this list query takes.
		params.put("fieldNames", "accountName@@@address@@@phone@@@owningHighSea");
		// Single quotes in the id are doubled before it is placed inside the quoted criteria, so
		// an id a'b is sent as id='a''b'.
		params.put("criteria", "id='" + accountPoolId.replace("'", "''") + "'");
		params.put("firstResult", "0");
		// Only the first matching row is requested, because the criteria select a single id.
		params.put("maxResults", "1");
		HttpUtils.post("mobileApp/queryListView", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String content) {
				if (JsonUtils.isError(content)) {
					ToastUtils.showToast(TurnToCustomerActivity.this, JsonUtils.getErrorMessage(content));
					return;
				}
				DynamicListViewJsonEntity entity = JsonUtils.parseDynamicList(content);
				// An empty result leaves the text view blank without any message.
				if (!entity.getData().isEmpty()) {
					Map<String, String> account = entity.getData().get(0);
					accountView.setText(account.get("accountName") + "\n" + account.get("address") + "\n"
							+ account.get("phone") + "\n" + account.get("owningHighSea"));
				}
			}
		});
	}

	private void turnToCustomer() {
		RequestParams params = new RequestParams();
		params.put("id", accountPoolId);
		HttpUtils.post("mobileAccountPool/retweet", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String content) {
				if (JsonUtils.isError(content)) {
					ToastUtils.showToast(TurnToCustomerActivity.this, JsonUtils.getErrorMessage(content));
					return;
				}
				Intent data = new Intent();
				// The key here is accountPoolId in lower camel case, unlike the AccountPoolId
				// extra read at start; callers must read this spelling.
				data.putExtra("accountPoolId", accountPoolId);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
