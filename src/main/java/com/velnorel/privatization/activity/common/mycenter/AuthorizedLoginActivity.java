/*
 * Shows what a scanned QR code held. It displays either the code's plain text or, when the caller
 * flags it as a login code, buttons to confirm or cancel a login. Both values come from the
 * launching intent and are read once in onCreate, which picks which of the two layouts is visible.
 * Confirming posts the QR string together with the account and password kept by AccountStore, and
 * the response decides between closing the screen and showing a toast.
 */
package com.velnorel.privatization.activity.common.mycenter;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.utils.AccountStore;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.LocaleStrings;

import org.apache.http.Header;

/**
 * QR二维码跳转到授权登录页面.
 */
public class AuthorizedLoginActivity extends BaseActivity {
	private ImageView backImage;//返回按钮
	private Button authorizeButton;//授权登录
	private Button cancelButton;//取消授权登录
	private LinearLayout plainTextLayout;//显示纯文本的layout
	private RelativeLayout authorizedLoginLayout;//显示授权登录的layout
	
	private TextView plainTextView;//显示纯文本
	private TextView titleTextView;
	
	/**
	 * Raw scanned string from the intent. It is shown as text in plain mode and sent to the server
	 * in login mode, and is null if the extra was absent.
	 */
	private String qrCodeValue;//QRCODE的值
	/**
	 * Read from the intent. A missing extra leaves it false, so plain-text mode is the default.
	 */
	private boolean isAuthorizedLogin = false;//是否是授权登录的二维码,true 是,默认不是
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.authorized_login_activity);
		
		backImage = (ImageView) findViewById(R.id.authorized_login_activity_back_img);
		authorizeButton = (Button) findViewById(R.id.authorized_login_activity_authorized_login);
		cancelButton = (Button) findViewById(R.id.authorized_login_activity_cancel_authorized_login);
		plainTextLayout = (LinearLayout) findViewById(R.id.authorized_login_activity_plain_text_layout);
		authorizedLoginLayout = (RelativeLayout) findViewById(R.id.authorized_login_activity_authorized_login_layout);
		plainTextView = (TextView) findViewById(R.id.authorized_login_activity_plain_text_tv);
		titleTextView = (TextView) findViewById(R.id.authorized_login_activity_top_title_tv);
		
		qrCodeValue = getIntent().getStringExtra("qrCodeValue");
		isAuthorizedLogin = getIntent().getBooleanExtra("isAuthorizedLogin", false);
		// Exactly one layout is visible; the other is GONE, so it takes no space.
		if(isAuthorizedLogin){
			authorizedLoginLayout.setVisibility(View.VISIBLE);
			plainTextLayout.setVisibility(View.GONE);
			
			titleTextView.setText(LocaleStrings.getString("authorizedLogin"));
		}else{
			plainTextLayout.setVisibility(View.VISIBLE);
			authorizedLoginLayout.setVisibility(View.GONE);
			plainTextView.setText(qrCodeValue);
			
			titleTextView.setText(LocaleStrings.getString("scaningCodeContent"));
		}

		authorizeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Sends the confirm request. The screen stays open until a success result comes
				// back.
				clearActivityRef();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		backImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
	
	/**
	 * clearActivityRef:(点击授权登录按钮). <br/>
	 */
	private void clearActivityRef() {
		// The credentials come from local storage; the user enters nothing on this screen.
		AccountStore accountStore = new AccountStore(this);
		String loginAccount = accountStore.getLoginAccount();
		String password = accountStore.getPassword();
		
		RequestParams params = new RequestParams();
		params.put("qrCodeStr", qrCodeValue);
		params.put("loginAccount", loginAccount);
		params.put("password", password);
		HttpUtils.postRequest("mobileApp/scanLoginConfirmSuccess", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// The error check comes first, so a response that JsonUtils flags as an error
				// shows its message even if it would also match the success check.
				if(JsonUtils.isError(response)){
					ToastUtils.showToast(AuthorizedLoginActivity.this, JsonUtils.getMessage(response));
				}else if(JsonUtils.isResult(response, "success")){
					ToastUtils.showToast(AuthorizedLoginActivity.this, JsonUtils.getMessage(response, "success"));
					finish();
				}else{
					// Any other result gets the generic failure text and keeps the screen open.
					ToastUtils.showToast(AuthorizedLoginActivity.this, LocaleStrings.getString("authorizedLoginFailed"));
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
				// Base handling runs first, then the same generic failure toast as for an
				// unrecognised result.
				super.onFailure(statusCode, headers, response, error);
				
				ToastUtils.showToast(AuthorizedLoginActivity.this, LocaleStrings.getString("authorizedLoginFailed"));
			}
		});
	}
}
