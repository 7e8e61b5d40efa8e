/*
 * Routes a launcher shortcut's VIEW intent to a screen chosen by the URI's flag query parameter. A
 * logged-out user is sent to the login screen with the original URI attached. A logged-in user is
 * sent by flag 1 to 4 to the tab container, the new-contact form, the message list or the QR
 * scanner. The scanner's result returns through onActivityResult under request code 8001. There,
 * login-scheme codes are confirmed with the server by submitScanLogin, URL-like text opens a web
 * view, and any other text goes to the authorized-login screen.
 */
package com.velnorel.privatization.activity.customizable;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.activity.addressbook.MyLoginActivity;
import com.velnorel.privatization.activity.common.FragmentsStorageActivity;
import com.velnorel.privatization.activity.common.MyMessageWebViewActivity;
import com.velnorel.privatization.activity.common.mycenter.AuthorizedLoginActivity;
import com.velnorel.privatization.activity.crm.ZxingQRcodeScanActivity;
import com.velnorel.privatization.activity.crm.account.AccountContactCompositeCreateActivity;
import com.velnorel.privatization.activity.common.MyMessageActivity;
import com.velnorel.privatization.utils.AccountStore;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;

import org.apache.http.Header;

/**
 * 桌面长按菜单功能
 * 
 * 
 */
public class ShortcutsActivity extends BaseActivity {

	/**
	 * Overwritten by the URI's flag query value, which is null when the URI has no flag parameter.
	 */
	private String flag = ""; // 1选项卡功能, 2新建客户联系人功能, 3消息通知功能 ,4扫描登录

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shown full screen with the splash layout, so this screen looks like the splash screen
		// while it forwards the user.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		titleBar.setBackgroundColor(getResources().getColor(R.color.white));
		titleBar.setShadowVisible(false);
		setContentView(R.layout.splash_activity);
		// Only a VIEW intent that carries data is handled; any other launch leaves this screen
		// showing and starts nothing.
		if (getIntent().getData() != null && TextUtils.equals(getIntent().getAction(), "android.intent.action.VIEW")) {
			Uri uri = getIntent().getData(); 
			AccountStore cis= new AccountStore(this);
			if(!cis.isLoggedIn()){//用户未登录
				Intent intent = new Intent(this, MyLoginActivity.class);
				// NEW_TASK together with CLEAR_TASK clears the existing task so login becomes its
				// root; the URI and the two extras go to the login screen with the request.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.setData(uri);
				intent.putExtra("isLogoff", true);
				intent.putExtra("fromStaticShortcut", true);
				startActivity(intent);
			}else {
				if(uri!=null){
					flag = uri.getQueryParameter("flag");
				}
				// A URI without a flag parameter gives null here, and the method returns without
				// starting or finishing anything.
				if (flag == null || flag == "") {
					return;
				} else if (flag.equals("1")) {
					Intent auditIntent = new Intent(this,
							FragmentsStorageActivity.class);
					// The container is always opened with its own flag extra "2", whatever the
					// shortcut flag was.
					auditIntent.putExtra("flag", "2");
					startActivity(auditIntent);
					finish();
				}else if (flag.equals("2")) {
					Intent intent = new Intent(this,
							AccountContactCompositeCreateActivity.class);
					intent.putExtra("pageStatus", "NEWPAGE");
					startActivity(intent);
					finish();
				}else if (flag.equals("3")) {
					Intent intent = new Intent(this,
							MyMessageActivity.class);
					startActivity(intent);
					finish();
				}else if (flag.equals("4")) {					
					Intent intent = new Intent();
					intent.setClass(this, ZxingQRcodeScanActivity.class);
					intent.putExtra("scanFromAction", LocaleStrings.get("scanQRCodeLogin"));
					intent.putExtra("fromStaticShortcut", true);
					// Flag 4 does not finish here: this screen has to stay alive to receive the
					// scan result under request code 8001 in onActivityResult.
					startActivityForResult(intent, 8001);
				}
			}
		} 
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled scans and any other request code are ignored, so the screen stays open.
		if(requestCode==8001 && resultCode==RESULT_OK){
			Bundle bundle = data.getExtras();
			String result = bundle.getString("result");
			// The scanner reports the text "back" when the user leaves it, and that only closes
			// this screen.
			if(result.equals("back")){
				finish();
			}else if(result.startsWith("acmedesk://login/")){
				submitScanLogin(result);
			}else if(result.toString().matches("((http|ftp|https|ftps):\\/\\/)?(([a-zA-Z0-9\\._-]+\\.(com|cn|net|co|cc|org|name|info|tv|so|asia|software|lawyer|me|biz|mobi|link|wang|site|online|website|live|tech|video|trade|science|wiki|vip|store|xin|game|mom|work|pub|club|ren|shop|ltd|news|im))|([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}))(:[0-9]{1,5})*(\\/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?")){
				Intent intent = new Intent(this,MyMessageWebViewActivity.class);
				intent.putExtra("loadUrl", result);
				intent.putExtra("titleValue", "SampleApp");
				startActivity(intent);
				finish();
			}else{
				// Text that is neither a login code nor a URL is passed on raw, with
				// isAuthorizedLogin false.
				Intent intent = new Intent(this,AuthorizedLoginActivity.class);
				intent.putExtra("qrCodeValue", result);
				intent.putExtra("isAuthorizedLogin", false);
				startActivity(intent);
				finish();
			}
		}
    }
	
	/**
	 * 扫描登录
	 */
	private void submitScanLogin(final String qrCode){
		// The scanned code is posted as qrCodeStr; every outcome below ends by finishing this
		// screen.
		RequestParams params = new RequestParams();
		params.put("qrCodeStr", qrCode);
		HttpUtils.post("mobileApp/scanLoginScanSuccess", params, new JsonResponseHandler(){
			@Override
			public void onSuccess(String rspData) {
				// A server error shows the server's message. A success payload opens authorized
				// login with the same code and isAuthorizedLogin true. Any other reply shows the
				// generic scan-failure text.
				if(JsonUtils.isError(rspData)){
					ToastUtils.showToast(ShortcutsActivity.this, JsonUtils.getMessage(rspData));
					finish();
				}else if(JsonUtils.isSuccess(rspData,"success")){					
					Intent intent = new Intent(ShortcutsActivity.this,AuthorizedLoginActivity.class);
					intent.putExtra("qrCodeValue", qrCode);
					intent.putExtra("isAuthorizedLogin", true);
					startActivity(intent);
					finish();
				}else{
					ToastUtils.showToast(ShortcutsActivity.this, LocaleStrings.get("scaningCodeFailure"));
					finish();
				}
			}
			@Override  
	        public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
	            // Transport failures run the base handler first, then show the generic
	            // scan-failure text.
	            super.onFailure(statusCode, headers, responseBody, error);
	            ToastUtils.showToast(ShortcutsActivity.this, LocaleStrings.get("scaningCodeFailure"));
	            finish();
	        }  
		});
	}
	
}
