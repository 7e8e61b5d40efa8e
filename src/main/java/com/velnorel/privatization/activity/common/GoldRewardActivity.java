package com.velnorel.privatization.activity.common;

import android.os.Bundle;
import android.widget.TextView;

import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.utils.LocaleStrings;

/**
 * 金币打赏：给 userName 的活动或报告（activityId）打赏，显示当前余额（accountBalance）与奖池（goldPool）
 */
public class GoldRewardActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(getIntent().getStringExtra("userName") + "\n" + LocaleStrings.get("accountBalance") + ": "
				+ getIntent().getIntExtra("accountBalance", 0) + "\n" + LocaleStrings.get("goldPool") + ": "
				+ getIntent().getIntExtra("goldPool", 0));
		setContentView(text);
	}
}
