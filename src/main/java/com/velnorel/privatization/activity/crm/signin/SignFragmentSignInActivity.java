/*
 * Shows where the device is and lets the user check in or out from there. onCreate labels the page
 * by signType and starts a location client. Each fix fills position and lngLat and enables the
 * button, and the button posts signType, position and lngLat. onDestroy stops the client.
 */
package com.velnorel.privatization.activity.crm.signin;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;

/**
 * 签到、签退页：由签到/签退提醒的通知打开，signType 为 "signIn" 或 "signOut"。
 * 定位到位置后才能签到（签退），服务器以当时的时间和这个位置记下考勤
 */
public class SignFragmentSignInActivity extends BaseActivity {

	private LocationClient locationClient;
	private String position;
	private String lngLat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_in_activity);
		final String signType = getIntent().getStringExtra("signType");
		// Any signType other than "signOut", including none, gets the check-in labels, but the
		// server receives the raw value.
		final boolean signOut = "signOut".equals(signType);
		final TextView positionTxt = (TextView) findViewById(R.id.sign_in_activity_position);
		final Button signBtn = (Button) findViewById(R.id.sign_in_activity_btn);
		((TextView) findViewById(R.id.sign_in_activity_title))
				.setText(LocaleStrings.get(signOut ? "checkOutReminderAfterWork" : "checkInReminderAtWork"));
		signBtn.setText(LocaleStrings.get(signOut ? "checkOut" : "checkIn"));
		// Kept disabled until the first fix sets position and lngLat, so no tap can come before
		// they are filled.
		signBtn.setEnabled(false);

		locationClient = new LocationClient(getApplicationContext());
		locationClient.registerLocationListener(new BDAbstractLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				// Each later fix overwrites both values, so a tap sends the most recent one.
				position = location.getAddrStr();
				// Longitude comes first, e.g. 116.40,39.91.
				lngLat = location.getLongitude() + "," + location.getLatitude();
				positionTxt.setText(position);
				signBtn.setEnabled(true);
			}
		});
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		// Without this option the fix carries no address for getAddrStr.
		option.setIsNeedAddress(true);
		locationClient.setLocOption(option);
		locationClient.start();

		signBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RequestParams params = new RequestParams();
				params.put("signType", signType);
				params.put("position", position);
				params.put("lngLat", lngLat);
				HttpUtils.post("attendance/saveAttendance", params, new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						if (JsonUtils.isError(content)) {
							ToastUtils.showToast(SignFragmentSignInActivity.this, JsonUtils.getErrorMessage(content));
						} else {
							ToastUtils.showToast(SignFragmentSignInActivity.this, JsonUtils.getString(content, "success"));
							// Only a successful save closes the page; after an error the button
							// stays enabled for another try.
							finish();
						}
					}
				});
			}
		});
	}

	@Override
	protected void onDestroy() {
		locationClient.stop();
		super.onDestroy();
	}
}
