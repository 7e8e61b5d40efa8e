/*
 * Gold reward screen: it reads balance, pool and flags from the intent, asks for an amount, and
 * splits it between the pool and the user's own balance. Without an "activityId" extra the split
 * goes back at once with result 5002. With one, it is posted to mobileApp/createGoldReward, and
 * the screen finishes with RESULT_OK only when the reply is not an error.
 */
package com.velnorel.privatization.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;

/**
 * 金币打赏：输入金币数，先从奖池（goldPool，poolIsAvailable 时；uncapped 时不设上限）扣，不足的从余额（accountBalance）扣。
 * 提问时以 5002 返回 goldValue、costPoolValue、costUserValue；带 activityId 时打赏给该活动或报告，成功后以 RESULT_OK 返回
 */
public class GoldRewardActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		// Missing extras default to 0 or false, so with no pool data the whole amount comes from
		// the balance.
		final int accountBalance = intent.getIntExtra("accountBalance", 0);
		final int goldPool = intent.getIntExtra("goldPool", 0);
		final boolean poolIsAvailable = intent.getBooleanExtra("poolIsAvailable", false);
		final boolean uncapped = intent.getBooleanExtra("uncapped", false);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(this);
		String userName = intent.getStringExtra("userName");
		// The pool line is shown only when poolIsAvailable is true.
		text.setText((userName == null ? "" : userName + "\n") + LocaleStrings.get("accountBalance") + ": "
				+ accountBalance + (poolIsAvailable ? "\n" + LocaleStrings.get("goldPool") + ": " + goldPool : ""));
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setHint(LocaleStrings.get("gold"));
		Button confirm = new Button(this);
		confirm.setText(LocaleStrings.get("confirm"));
		root.addView(text);
		root.addView(input);
		root.addView(confirm);
		setContentView(root);

		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String typed = input.getText().toString();
				// An empty field counts as 0 and is rejected below.
				int goldValue = TextUtils.isEmpty(typed) ? 0 : Integer.parseInt(typed);
				// Example: goldValue 30 with goldPool 20, pool available and capped, gives
				// costPoolValue 20 and costUserValue 10; uncapped gives 30 and 0; pool unavailable
				// gives 0 and 30.
				int costPoolValue = !poolIsAvailable ? 0 : uncapped ? goldValue : Math.min(goldValue, goldPool);
				int costUserValue = goldValue - costPoolValue;
				if (goldValue <= 0) {
					ToastUtils.showToast(GoldRewardActivity.this, LocaleStrings.get("pleaseInput"));
					return;
				}
				// Only the part the pool does not cover is checked against the balance; with a
				// balance of 5 the 10 above is refused.
				if (costUserValue > accountBalance) {
					ToastUtils.showToast(GoldRewardActivity.this, LocaleStrings.get("currentUserHasInsufficientGoldCoins"));
					return;
				}
				// The same data intent, holding the amount and its split, is returned in both
				// branches.
				final Intent data = new Intent();
				data.putExtra("goldValue", goldValue);
				data.putExtra("costPoolValue", costPoolValue);
				data.putExtra("costUserValue", costUserValue);
				String activityId = intent.getStringExtra("activityId");
				if (activityId == null) {
					setResult(5002, data);
					finish();
					return;
				}
				RequestParams params = new RequestParams();
				params.put("activityId", activityId);
				params.put("goldValue", goldValue);
				params.put("costPoolValue", costPoolValue);
				params.put("costUserValue", costUserValue);
				HttpUtils.post("mobileApp/createGoldReward", params, new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						// An error reply shows its message and keeps the screen open for another
						// try.
						if (JsonUtils.isError(content)) {
							ToastUtils.showToast(GoldRewardActivity.this, JsonUtils.getErrorMessage(content, ""));
						} else {
							setResult(RESULT_OK, data);
							finish();
						}
					}
				});
			}
		});
	}
}
