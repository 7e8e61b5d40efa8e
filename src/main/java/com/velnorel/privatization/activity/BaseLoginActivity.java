/*
 * Drives a user through login and post-login setup, serving as a base activity whose subclasses
 * react through onLoginResult. The request chain runs fetchIpThenLogin (optional), then login,
 * startLogin and postLoginRequest, then checkPrivateVersion when the server returns a distUrl,
 * then fetchLanguage or applyLanguage, and finally handleLoginResponse. handleLoginResponse stores
 * the user, menus, saved credentials and device data in WiseApplication and preferences, starts
 * ReminderService and calls onLoginResult. Shared fields tie later steps to earlier ones: clientIp
 * feeds the login request, serverSettings is set in startLogin before a distUrl can be written to
 * it, and connectRongIM needs the userInfo that handleLoginResponse keeps. afterLogin and
 * connectRongIM are separate entry points for callers once login has succeeded.
 */
package com.velnorel.privatization.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.tencent.bugly.crashreport.CrashReport;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.addressbook.MyLoginActivity;
import com.velnorel.privatization.activity.crm.phone.PhoneStateHolder;
import com.velnorel.privatization.activity.pushchat.ReminderService;
import com.velnorel.privatization.activity.pushchat.data.prefs.DraftStore;
import com.velnorel.privatization.activity.rongcloud.RongCloudConfig;
import com.velnorel.privatization.activity.rongcloud.RongCloudInitializer;
import com.velnorel.privatization.model.MobileNavMenu;
import com.velnorel.privatization.model.MobilePanelMenu;
import com.velnorel.privatization.model.MyLoginStateBean;
import com.velnorel.privatization.model.generic.MultiLanguageBean;
import com.velnorel.privatization.model.rongim.UserInfos;
import com.velnorel.privatization.utils.AccountStore;
import com.velnorel.privatization.utils.CodecUtils;
import com.velnorel.privatization.utils.DateUtils;
import com.velnorel.privatization.utils.DeviceInfo;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.StringUtils;
import com.velnorel.privatization.utils.TitleBar;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.VersionChecker;
import com.velnorel.privatization.utils.JsonResponseHandler;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements OnClickListener with an empty onClick, so subclasses can override it to handle
 * clicks.
 */
public class BaseLoginActivity extends Activity implements View.OnClickListener {

	/**
	 * 应用对象
	 */
	protected WiseApplication application;

	/**
	 * 上下文对象
	 */
	private Context context;

	/**
	 * 服务器地址设置
	 */
	private DraftStore serverSettings;

	/**
	 * app配置文件
	 */
	private DraftStore appSettings;

	/**
	 * 账号存储
	 */
	public AccountStore accountStore;
	/**
	 * 连接状态描述
	 */
	public String statusText = "";

    /**
     * Holds the IP chosen by fetchIpThenLogin and is sent as loginedIp. It stays empty if login is
     * called without that step.
     */
    private String clientIp = "";
    /**
     * Set only on the checkPrivateVersion path.
     */
    public String loginAccount;
    /**
     * Holds the response of the second, flagged login request from checkPrivateVersion.
     */
    public JSONObject loginResponse;

	/**
	 * 输入的用户名和密码
	 */
	public EditText accountInput;
	/**
	 * When accountInput is null, handleLoginResponse treats the login as an automatic one and
	 * reads credentials from AccountStore instead of these fields.
	 */
	public EditText passwordInput;

	/**
	 * Becomes true in handleLoginResponse when any extra navigation menu is named IM.
	 */
	public boolean hasImModule = false;

	/**
	 * Created lazily, only on the checkPrivateVersion path when the version check passes.
	 */
	private VersionChecker mVersionChecker;
    /**
     * Tints the status bar behind the translucent status bar that onCreate enables.
     */
    public TitleBar titleBar;


	//获取登录后返回的用户相关信息
	public JSONObject userInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature only takes effect before content is set, so it runs right after
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		application = (WiseApplication) getApplicationContext();
		// Registers the activity with the application so that it can be finished when the app
		// exits.
		application.addActivity(this);//应用退出，Activity缓存
		context = this;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// 设置沉浸式状态栏
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = getWindow();
			// Translucent status bar
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Draw system bar backgrounds
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				// Transparent navigation bar
				window.setNavigationBarColor(Color.TRANSPARENT);
			}
		}
        titleBar = new TitleBar(this);
        titleBar.setStatusBarTintEnabled(true);
        titleBar.setStatusBarTintDrawable((getResources().getDrawable(R.drawable.event_viewgraph_title_shape)));
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks this activity as the application's current one. applyLanguage later reads that
		// value through getCurrentActivity.
		application.setCurrentActivity(this);
		com.e.a.b.b(this);
		com.testin.agent.a_2.a(this);
	}

	@Override
	protected void onPause() {
		// Clears the current-activity marker before super.onPause.
		clearCurrentActivity();
		super.onPause();
		com.e.a.b.a(this);
		com.testin.agent.a_2.b(this);
	}

	@Override
	protected void onDestroy() {
		clearCurrentActivity();
		super.onDestroy();
	}

	/**
	 * Clears the application's current activity only if it is still this one. The next activity's
	 * onResume can run before this one's onDestroy, and this check keeps the newer marker from
	 * being wiped.
	 */
	private void clearCurrentActivity() {
		Activity aftercurrentActivity = application.getCurrentActivity();

		if (aftercurrentActivity != null) {
			if (aftercurrentActivity.equals(this)) {
				application.setCurrentActivity((Activity) null);
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		com.testin.agent.a_2.a(this, event);
		// An IllegalArgumentException thrown during dispatch is logged, and the event is reported
		// as unhandled by returning false.
		boolean bool = false;
		try {
			bool = super.dispatchTouchEvent(event);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return bool;
	}

	/**
	 * 先通过接口获取IP地址，再登录
	 *
	 * @param account
	 * @param password
	 * @param isNetWorkConnected
	 * @param isSendingRequest
	 */
	public void fetchIpThenLogin(final String account, final String password, final boolean isNetWorkConnected, final boolean isSendingRequest){

		// The loading dialog appears only when isSendingRequest is true. Later failure branches
		// dismiss it through DialogUtils2.dismissLoadingDialog.
		if (isSendingRequest){
			//显示加载对话框
			DialogUtils2.createLoadingDialog(this).show();
		}

		AsyncHttpClient client = new AsyncHttpClient();
		// Uses its own AsyncHttpClient with a 3-second timeout, separate from the HttpUtils client
		// used for login.
		client.setTimeout(3000); //设置连接超时
		client.post("http://pv.sohu.com/cityjson?ie=utf-8", null, new JsonResponseHandler() {
			@Override
			public void onSuccess(String result) {
				String ip = "";
				try{
					String ipHtmlStr = result.substring(result.indexOf("{"), result.indexOf("}") + 1);
					if (ipHtmlStr != null) {
						JSONObject ipJson = new JSONObject(ipHtmlStr);
						ip = ipJson.optString("cip");
						LogUtils.d("IP", "您的IP地址是：" + ip);

						// An empty or missing cip value also falls back to
						// DeviceInfo.getIpAddress2.
						if (StringUtils.isEmpty(ip)) {
							ip = DeviceInfo.getIpAddress2(context);
						}
					} else {
						ip = DeviceInfo.getIpAddress2(context);
					}
				}catch(Exception e){
					e.printStackTrace();
					ip = DeviceInfo.getIpAddress2(context);
					LogUtils.d("提示", "获取IP地址时出现异常，异常信息是："+e.toString());
				}
				clientIp = ip;
				// Login proceeds whether or not the IP lookup worked, because every branch ends up
				// calling login.
				login(account, password, isNetWorkConnected, isSendingRequest);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseByte, Throwable error) {
				super.onFailure(statusCode, headers, responseByte, error);
				// On a failed lookup the device IP is used and login still runs.
				clientIp = DeviceInfo.getIpAddress2(context);
				login(account, password, isNetWorkConnected, isSendingRequest);
			}
		});
	}

	/**
	 * 登录
	 *
	 * @param account
	 * @param password
	 * @param isNetWorkConnected
	 */
	public void login(final String account, final String password, boolean isNetWorkConnected, boolean isSendingRequest) {
		// Checks the live connection first. The caller's isNetWorkConnected flag must also be true
		// before any request is built.
		if (isNetWorkConnected()) {
			if (isNetWorkConnected) {
				RequestParams requestParams = new RequestParams();

				requestParams.put("loginedIp", clientIp);
				requestParams.put("device", DeviceInfo.getDeviceModel());
				requestParams.put("brand", "wisecrm_private");
				requestParams.put("deviceSequence", DeviceInfo.getDeviceSerial(context));
				// 在login请求中，把当前APP的版本号传回给后台
				requestParams.put("appv-ver", DeviceInfo.getVersionName(context));
				// 检查是否输入的是电子邮箱
				if (account.matches("^[A-Za-z0-9]+([-_.%][A-Za-z0-9]+)*@([A-Za-z0-9]+[-.])+[A-Za-z0-9]{2,5}$")) {
					requestParams.put("emailAddress", account);
					requestParams.put("password", password);

					startLogin(requestParams, account);
				}else if (account.matches("^(1[0-9])\\d{9}$")) {
					// 检查是否输入的是手机号
					requestParams.put("mobilePhone", account);
					requestParams.put("password", password);

					startLogin(requestParams, account);

				}else {
					DialogUtils2.dismissLoadingDialog();
					ToastUtils.showToast(context, "请输入正确的手机号码或邮箱！");
				}
			}
		} else {
			DialogUtils2.dismissLoadingDialog();
            Toast.makeText(this, getString(R.string.mylogin_activity_network_is_not_connected), Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * 具体的开始登入
	 *
	 * @param requestParams
	 */
	public void startLogin(RequestParams requestParams, final String account) {
		// serverSettings is assigned here so that postLoginRequest can write a distUrl into it.
		// That is why postLoginRequest is reached through startLogin.
		serverSettings = WiseApplication.getInstance()
				.getNewServerUrlPrefs();

		// Sets a 5-second timeout on the shared HttpUtils client for the first login attempt.
		HttpUtils.setTimeout(5000);
		postLoginRequest(requestParams, account);
	}

	/**
	 * 发送登录请求
	 *
	 * @param params
	 */
	public void postLoginRequest(final RequestParams params, final String account) {
		HttpUtils.postRequest("mobileApp/login", params, true, new JsonResponseHandler() {
			@Override
			public void onSuccess(String result) {
				LogUtils.d("AsyncHttpClient", result);
				if (!JsonUtils.isJson(result)) {
					DialogUtils2.dismissLoadingDialog();
					Toast.makeText(context, "请求数据发生错误", Toast.LENGTH_SHORT).show();
					return;
				} else {
					// On a server error the message is shown. If the current screen is not
					// MyLoginActivity, a fresh task is started at MyLoginActivity with
					// isLogoff=true, which clears the existing activities.
					if (JsonUtils.hasError(result)) {
						DialogUtils2.dismissLoadingDialog();
						ToastUtils.showLongToast(context, JsonUtils.getErrorMessage(result, ""));
						if (!"MyLoginActivity"
								.equals(context.getClass().getSimpleName())) {
							Intent intent = new Intent(
									context,
									MyLoginActivity.class);

							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							intent.putExtra("isLogoff", true);
							startActivity(intent);
						}
						return;
					} else {

						WiseApplication.getInstance().setPendingNotice(account, DeviceInfo.getVersionName(context));
						WiseApplication.getInstance().setCurrentPath("");

						JSONTokener tokenerb = new JSONTokener(result);
						JSONObject boo;
						try {
							boo = (JSONObject) tokenerb.nextValue();
							// 第一次登录成功，检测服务器分配分区状态
							if (boo.has("distUrl") &&
									!"".equals(boo
											.getString("distUrl"))) {
								String orgUrl = boo.getString("distUrl");
								WiseApplication.setDebugMode(true);

								serverSettings.setServerUrl(orgUrl);
								checkPrivateVersion(params, account);
							} else {
								// 正常登录
								fetchLanguage(boo, account, false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseByte, Throwable error) {
				super.onFailure(statusCode, headers, responseByte, error);
				// On failure the current path is compared with a fixed address. If it matches, the
				// path is cleared and onLoginResult reports a timeout. Otherwise the whole request
				// is sent again through startLogin with the same params.
				String orgUrlDes = WiseApplication.getCurrentPath();
				LogUtils.log("firstlogin", orgUrlDes);
				if ("http://vip.crm-portal.example".equals(orgUrlDes)) {
					WiseApplication.getInstance().setCurrentPath("");
					onLoginResult(false, "登入超时", "");
				} else {
					startLogin(params, account);
				}
			}
		});
	}

	/**
	 * 检测服务器状态
	 *
	 * @param params
	 */
	protected void checkPrivateVersion(final RequestParams params, final String account) {

		loginAccount = account;
		// Reuses the first request's params with flag=1 added, and raises the timeout to 20
		// seconds for this call.
		params.put("flag", "1");
		HttpUtils.setTimeout(20000);
		HttpUtils.post("mobileApp/login", params, new JsonResponseHandler() {

			@Override
			public void onSuccess(String result) {
				LogUtils.d("AsyncHttpClient", result);
				if (!JsonUtils.isJson(result)) {
					Toast.makeText(context, "请求数据发生错误",
							Toast.LENGTH_SHORT).show();
					return;
				}
				JSONTokener tokener = new JSONTokener(result);
				try {
					loginResponse = (JSONObject) tokener.nextValue();
					String d = "";
					if (loginResponse.has("private_version")) {
						d = loginResponse
								.getString("private_version");
					}
					// If private_version is present, non-empty and differs from the expected
					// string, only the dialog is dismissed and no result callback runs. If it is
					// missing, empty or equal, login continues with this second response.
					if (d != null && !"".equals(d)
							&& !d
							.equals("3.7.0_WiseCRM")) {
						DialogUtils2.dismissLoadingDialog();
					} else {
						if (mVersionChecker == null){
							mVersionChecker = new VersionChecker(context);
						}

						fetchLanguage(loginResponse, account, false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseByte, Throwable error) {
				super.onFailure(statusCode, headers, responseByte, error);
				// A failed second request is reported to subclasses as a timeout.
				onLoginResult(false, "登入超时", "");
			}
		});
	}

	public void fetchLanguage(final JSONObject boo, final String account, final boolean isRetry) {
		String url = HttpUtils.buildUrl("language/getLanguage");
		HttpUtils.post(url, null, new JsonResponseHandler() {
			@Override
			public void onSuccess(String result) {
				LogUtils.log("getLanguage", result);
				if (!JsonUtils.isJson(result)) {
					// A non-JSON language response, or an error whose code is isRedirect, makes
					// the code use the language data saved earlier through applyLanguage.
					applyLanguage(boo, account);
				} else {
					if (JsonUtils.hasError(result) && "isRedirect".equals(JsonUtils.getErrorCode(result))) {
						applyLanguage(boo, account);
					} else {
						try {
							List<MultiLanguageBean> multi;
							// Saves the raw response under the key Multiple, which applyLanguage
							// later loads. The same text is then turned into a map and wrapped as
							// the only entry of the language list.
							LocaleStrings.saveLanguage(context, result, "Multiple");//获取多语言
							Map<String, String> languageMap = JsonUtils.toMap(result);//转map
							MultiLanguageBean multiLanguageBean = new MultiLanguageBean(languageMap);
							multi = new ArrayList<MultiLanguageBean>();
							multi.add(multiLanguageBean);
							//保存多语言
							WiseApplication.setLanguageBeans(multi);
							handleLoginResponse(boo, account);
						} catch (JSONException e) {
							e.printStackTrace();
							Intent intent = new Intent(context, MyLoginActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							intent.putExtra("isLogoff", true);
							startActivity(intent);
						}
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseByte, Throwable error) {
				// A failed request is retried once with isRetry=true. A second failure shows a
				// toast and uses the saved language data, so there are at most two attempts.
				if (!isRetry){
					fetchLanguage(boo, account, true);
				} else {
					ToastUtils.showToastResId(context, R.string.backend_data_request_fail);
					applyLanguage(boo, account);
				}
			}
		});
	}

	private void applyLanguage(JSONObject boo, String account) {
		try {
			List<MultiLanguageBean> multi;
			// Loads the saved Multiple language data into the activity that WiseApplication marks
			// as current.
			LocaleStrings.loadLanguage(WiseApplication.getInstance().getCurrentActivity(), "Multiple");//获取多语言
			Map<String, String> languageMap = WiseApplication.getLanguageMap();//转map
			MultiLanguageBean multiLanguageBean = null;
			// With no saved map, the language beans are left as they were, but login handling
			// still continues.
			if (languageMap != null) {
				multiLanguageBean = new MultiLanguageBean(languageMap);
				multi = new ArrayList<>();
				multi.add(multiLanguageBean);
				//保存多语言
				WiseApplication.setLanguageBeans(multi);
			}
			handleLoginResponse(boo, account);
		} catch (JSONException e) {
			e.printStackTrace();
			Intent intent = new Intent(context, MyLoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("isLogoff", true);
			startActivity(intent);
		}
	}

	private void handleLoginResponse(JSONObject boo, String account) throws JSONException {
		// A response with an error key is a failed login. Otherwise every getString below needs
		// its key, and a missing one throws JSONException to the caller, which returns the user to
		// MyLoginActivity.
		if (!boo.has("error")) {// 登入成功
			//获取登录后返回的必要用户icon地址信息
			String userName = boo.getString("userName");
			// userNumber and userId are both read from userId. userNumber is the value later
			// passed to onLoginResult.
			String userNumber = boo.getString("userId");
			String organizationName = boo.getString("businessUnitName");
			String userId = boo.getString("userId");
			String domain = boo.getString("imgBucketDomain");
			String myAvatarUrl = boo.getString("myAvatarUrl");
			String roleId = boo.getString("roleId");
            String mobileToken = null;
            if (boo.has("mobileToken")) {
                mobileToken = boo.getString("mobileToken");
            }

			if (boo.has("isLocation") && boo.has("url")) {
				WiseApplication.setUserSetting(boo.getBoolean("isLocation"),
						boo.getString("url"));
			}

			// Kept so that connectRongIM can read token, userName and portraitUri after login.
			userInfo = boo;


			// Panel menus and the new-layout switch are updated only when both keys are present.
			// useNewLayout is on only for the value 1.
			if (boo.has("useNewLayout") && boo.has("panelList")) {
				List<MobilePanelMenu> mobilePanelMenus = JsonUtils.fromJson(
						boo.getString("panelList"),
						new TypeToken<List<MobilePanelMenu>>() {
						});
				WiseApplication.setPanelMenus(mobilePanelMenus);
				WiseApplication.setUseNewLayout(boo.getInt("useNewLayout") == 1);
			}

			List<MobileNavMenu> primaryNavMenus = JsonUtils.fromJson(
					boo.getString("allMenu"),
					new TypeToken<List<MobileNavMenu>>() {
					});
			String customerCode = boo.getString("organizationId");

			// An organizationId starting with 000- is used as-is. Any other value is first passed
			// through CodecUtils.decode.
			if (!customerCode.startsWith("000-")) {
				customerCode = CodecUtils.decode(customerCode);
			}
			LogUtils.log("organizationId", customerCode);

			WiseApplication.setUserInfo(userId, userName, organizationName,
					customerCode, domain, myAvatarUrl, roleId, mobileToken);

			// The mobile token is saved only when it is non-empty, and accountStore is created
			// here in that case.
			if (!StringUtils.isEmpty(mobileToken)) {
                accountStore = new AccountStore(context);
                accountStore.setMobileToken(mobileToken);
            }

			CrashReport.putUserData(this.getApplicationContext(), "组织ID", customerCode);

			// 移除首页和消息
			for (int i = 0; i < primaryNavMenus.size(); i++) {
				// Removes menu entries named Homepage here and, in the next loop, entries named
				// Notification, before the list is stored.
				if ("Homepage".equals(primaryNavMenus.get(i).getMenuName())) {
					primaryNavMenus.remove(i);
				}
			}

			for (int i = 0; i < primaryNavMenus.size(); i++) {
				if ("Notification".equals(primaryNavMenus.get(i).getMenuName())) {
					primaryNavMenus.remove(i);
				}
			}

			WiseApplication.setPrimaryNavMenus(primaryNavMenus);

			// The extra menus come from the navMenu3.1 key and are also scanned below for an IM
			// entry.
			List<MobileNavMenu> extraNavMenus = JsonUtils.fromJson(
					boo.getString("navMenu3.1"),
					new TypeToken<List<MobileNavMenu>>() {
					});

			WiseApplication.setExtraNavMenus(extraNavMenus);

			boolean isLandscape;
			isLandscape = false;
			// isLandscape and hasImModule are set by the same condition: any extra menu whose name
			// is IM.
			for (MobileNavMenu extraNavMenu : extraNavMenus) {
				if (extraNavMenu.getMenuName() != null
						&& "IM".equals(extraNavMenu.getMenuName())) {
					hasImModule = true;
					isLandscape = true;	//有IM模块
				}
			}
			WiseApplication.setLandscape(isLandscape);

			// The response's sessionId is passed to PhoneStateHolder.setPhoneNumber.
			PhoneStateHolder.setPhoneNumber(boo.getString("sessionId"));

			MyLoginStateBean myLoginStateBean = new MyLoginStateBean();
			//有输入框时使用输入的账号，否则使用保存的账号自动登入
			if (accountInput != null) {
				// Typed input is classified the same way as in login: email, phone, or otherwise
				// user name. Each value is stored encoded with CodecUtils in the login-state bean.
				String accountName = accountInput.getText().toString().trim();

				// 检查是否输入的是电子邮箱
				if (accountName
						.matches("^[A-Za-z0-9]+([-_.%][A-Za-z0-9]+)*@([A-Za-z0-9]+[-.])+[A-Za-z0-9]{2,5}$")) {
					// 电子邮箱
					myLoginStateBean
							.setEmailAddress(CodecUtils.encode(accountName));
				} else {
					if (accountName
							.matches("^(1[0-9])\\d{9}$")) {
						// 检查是否输入的是手机号
						myLoginStateBean.setMobilePhone(CodecUtils
								.encode(accountName));
					} else {
						// 用户名
						myLoginStateBean.setUserName(CodecUtils
								.encode(accountName));
						myLoginStateBean.setOrganizationName("");
					}
				}

				myLoginStateBean.setUserPwd(CodecUtils.encode(passwordInput
						.getText().toString().trim()));

				CrashReport.putUserData(this.getApplicationContext(), "登录账号", accountName);

			} else {
				// For automatic login, the saved user name and password are read from a new
				// AccountStore and encoded into the bean.
				accountStore = new AccountStore(context);
				String savedUserName = accountStore.getUserName();
				String password = accountStore.getPassword();
				myLoginStateBean.setUserName(CodecUtils.encode(savedUserName));
				myLoginStateBean.setOrganizationName("");
				myLoginStateBean.setUserPwd(CodecUtils.encode(password));
				CrashReport.putUserData(this.getApplicationContext(), "登录账号", savedUserName);
			}

			myLoginStateBean.setLoginState(1);

			LogUtils.log("login", "login Success!!!!");

			if (accountInput != null) {
				String inputUserName = accountInput.getText().toString().trim();
				String password = passwordInput.getText().toString().trim();

				// Typed credentials are saved and both remember-password and auto-login are
				// switched on.
				accountStore.setUserName(inputUserName);
				accountStore.setPassword(password);
				accountStore.setRememberPassword(true);
				accountStore.setAutoLogin(true);

				// Each saved login is stored as account&&&password, and entries are joined with
				// |||.
				String item = inputUserName + "&&&" + password;

				StringBuffer newUsers = new StringBuffer();

				newUsers.append(item);

				SharedPreferences userPref = context.getSharedPreferences(
						"userLists", MODE_PRIVATE);

				// Puts the current entry first and drops an identical earlier copy. With saved
				// a&&&1|||b&&&2 and a login as b with password 2, the result is b&&&2|||a&&&1.
				String inputedUsers = userPref.getString("users", "");

				if (!TextUtils.isEmpty(inputedUsers)) {
					String[] users = inputedUsers
							.split("\\|\\|\\|");
					for (String userItem : users) {
						if (!item.equals(userItem)) {
							newUsers.append("|||").append(userItem);
						}
					}

					// commit writes synchronously, so the list is on disk before the service
					// starts.
					userPref.edit().putString("users", newUsers.toString())
							.commit();
				} else {
					userPref.edit().putString("users", newUsers.toString())
							.commit();
				}
			}

			appSettings = WiseApplication.getInstance().getPushMsgPrefs();

			// The MAC address and its save time are kept in the push-message prefs. When nothing
			// has been saved yet, both are written.
			String lastSavedTime = appSettings.getTime("MacAddressLastSavedTime");
			//获取上次MAC地址记录时间
			String lastSavedMac = appSettings.getValue("MacAddress");
			//获取上次存储的MAC地址
			String currentMac = DeviceInfo.getWlanMacAddress();
			//获取当前手机MAC地址
			if (!StringUtils.isEmpty(lastSavedTime)) {
				//判断MAC地址是否与上次保存的一致
				if (currentMac.equals(lastSavedMac)) {
					//判断是否已经超过7天时间
					if (DateUtils.isOverdue(lastSavedTime, 7)) {
						//对MAC地址进行更新，并更新记录时间
						appSettings.putValue("MacAddress", currentMac);
						appSettings.putTime("MacAddressLastSavedTime", DateUtils
								.getNowDateTime());
					}
				}
			} else {
				appSettings.putValue("MacAddress", currentMac);
				appSettings.putTime("MacAddressLastSavedTime", DateUtils
						.getNowDateTime());
			}

			// 启动提醒服务
			Intent intentService = new Intent(context, ReminderService.class);
			// The action string selects the reminder behaviour the intent asks ReminderService
			// for.
			intentService.setAction("com.velnorel.privatization.activity.pushchat.REMINDER");

			// On Android 8.0 and later the service is started with startForegroundService. The
			// service must then call startForeground itself.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(intentService);
			} else {
				startService(intentService);
			}



            // Success reaches subclasses with the userId value taken from the response.
            onLoginResult(true, "", userNumber);

        } else {// 登入失败
			// Failure passes the server's error text to subclasses.
			onLoginResult(false, boo.getString("error"), "");
		}
	}

	/**
	 * 登录结果
	 */
	protected void onLoginResult(boolean success, String error, String userId) {
	}

	//app登录成功后，连接融云
	public void connectRongIM(){
		try {
			// The token field holds a JSON string of its own, and the actual IM token is its token
			// key. A missing key, or a null userInfo before login, is caught below, and no
			// connection is made.
			Map<String, String> tokenMap = JsonUtils.toMap(userInfo.getString("token"));
			SharedPreferences.Editor editor = RongCloudInitializer.getInstance().getPreferences().edit();
			editor.putString("DEMO_USER_NAME", userInfo.getString("userName"));
			editor.putString("DEMO_USER_PORTRAIT", userInfo.getString("portraitUri"));
			editor.putString("DEMO_TOKEN", tokenMap.get("token"));
			// Stores the user's name, portrait and token in the IM preferences and sets
			// DEMO_ISFIRST to false.
			editor.putBoolean("DEMO_ISFIRST", false);
			editor.apply();
			WiseApplication.getInstance().setSearchKeyword(tokenMap.get("token"));

			//连接融云
			RongIM.connect(tokenMap.get("token"), new RongIMClient.ConnectCallback() {
				@Override
				public void onSuccess(String userId) {
					// After connecting, the user cache is refreshed. Contact details are updated
					// right away if storage access is granted. Otherwise the permission request
					// with code 2 resumes the update in onRequestPermissionsResult.
					handleConnected(userId);
				}
				@Override
				public void onError(RongIMClient.ErrorCode errorCode) {
					// Connection errors and a rejected token are only logged, with no retry.
					Log.e("myLogin","----connect onError ErrorCode----:"+ errorCode);
				}

				@Override
				public void onTokenIncorrect() {
					Log.e("myLogin","----connect onTokenIncorrect--");
				}

				public void handleConnected(String userId) {
					Log.d("myLogin","----connect onSuccess userId----:"+userId);
					RongCloudConfig.getInstance().refreshUserCache();

					if (checkStoragePermission()) {
						updateRongUsersInfo();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 检查存储读写权限，未授权时发起申请
	 *
	 * @return 是否已授权
	 */
	public boolean checkStoragePermission() {

		// Below API 23 the method always returns true. Above it, only READ_EXTERNAL_STORAGE is
		// checked but both storage permissions are requested, and the method returns false while
		// the request is pending.
		boolean permission = true;

		String[] PERMISSIONS_STORAGE = {
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE };

		if (Build.VERSION.SDK_INT >= 23) {
			if (ActivityCompat.checkSelfPermission(this,
					Manifest.permission.READ_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				permission = false;
				// Request code 2 is the one onRequestPermissionsResult maps back to
				// updateRongUsersInfo.
				ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, 2);
			}
		}
		return permission;
	}

	/**
	 * 用网络请求获取的最新用户信息更新融云UserInfo缓存和本地数据库。
	 * 先获取数据库 key:userId,value:id ； 通过网络请求获取最新的 key:userId, value:userName/userIcon；最后合并更新好的数据存入数据库
	 */
	protected void updateRongUsersInfo() {
		if (RongCloudInitializer.getInstance() != null){
			StringBuffer allUserId = new StringBuffer();
			List<UserInfos> userList = RongCloudInitializer.getInstance().getUserList();
			if (userList != null && !userList.isEmpty()) {
				final HashMap<String, Long> map = new HashMap<>();
				for(UserInfos user: userList) {
					// Builds a comma list of prefixed ids and a map from each prefixed id to the
					// local row id. Users 5 and 7 give 027-5,027-7,, and the trailing comma is
					// removed below.
					allUserId.append("027-"+user.getUserid()).append(",");
					map.put("027-"+user.getUserid(), user.getId());
				}
				String ids = allUserId.deleteCharAt(allUserId.length() - 1).toString();

				RequestParams params = new RequestParams();
				params.put("ids", ids);
				HttpUtils.post("mobileApp/queryUsersInfo", params, new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						LogUtils.log("updateRongUsersInfo", response);
						// An error reply only shows a toast, and no cache or database entry
						// changes.
						if (JsonUtils.hasError(response)){
							ToastUtils.showToastResId(context, R.string.backend_data_request_fail);
						} else {
							try {
								JSONArray jsonArray = new JSONArray(response);
								List<JSONObject> ulistForDb = JsonUtils.toList(jsonArray);
								for(JSONObject jsonObject : ulistForDb){
									String userName = jsonObject.getString("userName");
									// Entries whose name equals the localized deleted-user text
									// are skipped entirely.
									if (!LocaleStrings.getString("thisUserHasBeenDeleted").equals(userName)) { //跳过已被删除的用户
										String userId = jsonObject.getString("userId");
										String userIcon = jsonObject.getString("userAvatar");

										UserInfos user = new UserInfos();
										// The 027- prefix is stripped so that local and IM ids
										// match the stored userid form.
										user.setUserid(userId.replace("027-", ""));
										user.setUsername(userName);
										user.setPortrait(userIcon);
										user.setStatus("0");

										//更新融云UserInfo

										UserInfo userInfos = new UserInfo(userId.replace("027-", ""),
												userName, Uri.parse(userIcon));
										// The IM cache is refreshed for every returned user, but
										// the database row is updated only for ids that were in
										// the local list, using its row id.
										RongIM.getInstance().refreshUserInfoCache(userInfos);
										//本地已持久化的用户，设置id后更新到数据库
										if (map.containsKey(userId)){
											user.setId(map.get(userId));
											RongCloudInitializer.getInstance().updateUser(user);
										}
									}

								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		}
	}

	/**
	 * 执行登入后的工作
	 */
	public void afterLogin(String sessionId, Context ctx) {
		appSettings = WiseApplication.getInstance().getPushMsgPrefs();
		// Without a connection, Wi-Fi settings open and nothing is saved.
		if (!isNetWorkConnected()) {
			startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
			ToastUtils.showToastResId(BaseLoginActivity.this, R.string.net_error_tip);
		} else {
			// Stores the account, login state 1 and the session id in the push-message prefs.
			appSettings.setUserAccount(WiseApplication.getUserAccount());
			appSettings.setLoginState(1);
			appSettings.setSessionId(sessionId);

			//---------------------------JPUSH免打扰--------------------------//
			String registrationID = JPushInterface.getRegistrationID(getApplicationContext());
			SharedPreferences sharePrefer = getSharedPreferences("noteSwitchDate", 0);

			// Until isSave is true, both switches keep their defaults, so push and sound stay on.
			// Push stops only when isSave is true and note is not "true".
			boolean isSave = sharePrefer.getBoolean("isSave", false);
			if (isSave && !sharePrefer.getString("note", "true").equals("true")) { //不接收消息推送
				JPushInterface.stopPush(ctx);
			} else { //接收消息推送
				// Binding is skipped when the registration ID is null.
				if (registrationID != null) {
					bindJPushUser(ctx, registrationID);

				}
			}

			// The same rule applies to sound: only an explicit saved noteVoice other than "true"
			// switches to vibrate-only.
			if (isSave && !sharePrefer.getString("noteVoice", "true").equals("true")) { //不接收推送声音
				setPushSound(false);

			} else {
				setPushSound(true);

			}
			//---------------------------END--------------------------//

			LogUtils.log("===55555555", appSettings.getUserAccount() + "-55-" + appSettings.getLoginState() + "-55-" + appSettings.getSessionId());
		}
	}

	//对JPUSH进行绑定
	private void bindJPushUser(final Context ctx, String registrationID) {
		// Push is marked enabled and the registration ID and bound flag are stored before the
		// server call. They stay set even if the bind reply reports an error.
		WiseApplication.setPushEnabled(WiseApplication.getInstance(), true);
		appSettings.setRegistrationId(registrationID);
		appSettings.setPushBound(true);

		RequestParams params = new RequestParams();
		// Sends the value returned by appSettings.getJPushUserId, not the registrationID argument
		// directly.
		params.put("jpushUserId", appSettings.getJPushUserId());
		HttpUtils.post("pushChat/bindUserId", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				LogUtils.d("JPushChat==", response);
				if (JsonUtils.hasError(response)) {
					ToastUtils.showToast(ctx, "请求数据发生错误");
					return;
				} else {
					LogUtils.log("Jpush绑定：", "Jpush绑定成功");
				}
			}
		});
	}

	/**
	 * 设置推送通知样式
	 */
	private void setPushSound(boolean noteVoice) {
		BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(context);
		builder.statusBarDrawable = R.drawable.gth_logo;
		// Notifications clear when tapped. With noteVoice the defaults are sound plus vibration,
		// and without it vibration only.
		builder.notificationFlags = Notification.FLAG_AUTO_CANCEL;  //设置为点击后自动消失
		if (noteVoice) {
			builder.notificationDefaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;  //设置声音，震动
		} else {
			builder.notificationDefaults = Notification.DEFAULT_VIBRATE;  //只震动，不响铃
		}

		// The builder is registered with JPushInterface under builder id 100.
		JPushInterface.setPushNotificationBuilder(100, builder);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result is checked. Code 1 places a call to a fixed number, and a
        // SecurityException there is just logged.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    Uri data = Uri.parse("tel:4000000000");
                    intent.setData(data);
                    startActivity(intent);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 2) {
            // Code 2 is the storage request from checkStoragePermission. Granting it resumes the
            // contact update that handleConnected skipped.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                updateRongUsersInfo();
            }
        }

    }

	/**
	 * 判断网络是否可用
	 */
	private boolean isNetWorkConnected() {
		boolean bool = false;
		// Reports true only when an active network exists and is connected. A missing
		// ConnectivityManager counts as offline.
		ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (mgr != null) {
			NetworkInfo info = mgr.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				bool = true;
			}
		}
		return bool;
	}

}
