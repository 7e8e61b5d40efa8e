/*
 * Runs a login screen. It fills the account and password fields from AccountStore according to
 * intent extras, may log in automatically during creation, and allows a manual login only when the
 * agreement checkbox is ticked and a five-second click throttle allows it. Once onLoginResult
 * receives a result, it compares the installed version code with the build id in the returned user
 * info before moving to the main screen. Flags read from the intent in onCreate steer the later
 * steps, so they must be set before clearCurrentActivity runs. accountInput, passwordInput,
 * accountStore, userInfo and hasImModule are inherited from BaseLoginActivity.
 */
package com.velnorel.privatization.activity.addressbook;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseLoginActivity;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.common.FindPwdActivity;
import com.velnorel.privatization.activity.common.MainGroupActivity;
import com.velnorel.privatization.activity.common.MyMessageWebViewActivity;
import com.velnorel.privatization.activity.common.RegisterCloudActivity;
import com.velnorel.privatization.activity.crm.signin.AlarmService;
import com.velnorel.privatization.activity.pushchat.widget.dialog.DialogHelper;
import com.velnorel.privatization.model.MaterialIcon;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.AccountStore;
import com.velnorel.privatization.utils.DeviceInfo;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.widget.quickaction.QuickActionDialog;
import com.widget.dialog.callback.ActionCallback;

import java.math.BigDecimal;
import java.util.Map;

import org.json.JSONException;

public class MyLoginActivity extends BaseLoginActivity {

	private TextView registerTv;
	private Button loginButton;
	private TextView findPasswordTv;
	private TextView phoneTv;
	private ImageView spinnerImg;

	// the view below account
	private View pwdDivider;
	private RelativeLayout accountLayout;
	private TextView serviceAgreementTv;
	private TextView privacyPolicyTv;
	private ImageView agreeCheckbox;
	/**
	 * Mirrors the checkbox image. onCreate seeds it from AccountStore and toggleAgreement flips
	 * it, but nothing in this class writes it back to the store.
	 */
	private boolean agreementChecked;

	/**
	 * Holds the two-button update prompt built in onLoginResult so that onDestroy can drop the
	 * reference.
	 */
	private QuickActionDialog updateDialog = null;
	private EditText orgEdit = null;
	private boolean agreementEnabled = true;
	private String password;
	private String account;
	/**
	 * Set from the isLogoff extra. When true, the stored credentials are shown, but auto-login is
	 * switched off and clearCurrentActivity skips logging in.
	 */
	private boolean isLogoff;
	/**
	 * Together with shortcutUri, forwarded to MainGroupActivity by navigateToMain only when this
	 * is true and the URI is non-null.
	 */
	private boolean fromStaticShortcut;
	private Uri shortcutUri;
	private ImageView settingsButton;
	/**
	 * When true, the password field is left empty wherever it would otherwise be filled, and
	 * clearCurrentActivity never logs in automatically.
	 */
	private boolean fromGestureVerify;
	/**
	 * When true, a version dialog is shown in onCreate and the automatic login in
	 * clearCurrentActivity is suppressed.
	 */
	private boolean fromVersionMatching = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gth_login_activity);

		// 获取登录界面的组件
		orgEdit = (EditText) findViewById(R.id.mylogin_activity_login_edit_org);
		accountInput = (EditText) findViewById(R.id.mylogin_activity_login_edit_account);
		passwordInput = (EditText) findViewById(R.id.mylogin_activity_login_edit_pwd);
		registerTv = (TextView) findViewById(R.id.mylogin_activity_login_btn_register);
		loginButton = (Button) findViewById(R.id.mylogin_activity_login_btn_login);
		findPasswordTv = (TextView) findViewById(R.id.gth_login_find_password_tv);
		phoneTv = (TextView) findViewById(R.id.gth_login_phoneNumber_tv);
		spinnerImg = (ImageView) findViewById(R.id.gth_login_activity_spinner_img);
		accountLayout = (RelativeLayout) findViewById(R.id.mylogin_activity_login_edit_account_lay);

		pwdDivider = findViewById(R.id.my_login_activity_pwd_above_division_line);
		serviceAgreementTv = (TextView) findViewById(R.id.gth_login_user_service_agreement_tv);
		privacyPolicyTv = (TextView) findViewById(R.id.gth_login_privacy_policy_tv);
		agreeCheckbox = (ImageView) findViewById(R.id.gth_login_user_service_agreement_agree_iv);
		TextView agreeTv = (TextView) findViewById(R.id.gth_login_user_service_agreement_agree_tv);

		settingsButton = (ImageView) findViewById(R.id.gth_login_title_setting_btn);
		settingsButton.setImageDrawable(MaterialIcon.getDrawable(this, "ic_settings", Color.parseColor("#ffffff"), 48));

		this.isLogoff = getIntent().getBooleanExtra("isLogoff", false);
		this.fromStaticShortcut = getIntent().getBooleanExtra("fromStaticShortcut", false);
		this.shortcutUri = getIntent().getData();

		// 获取保存的用户名、密码
		accountStore = new AccountStore(this);

		// 获取保存的协议勾选状态
		if (accountStore.isAgreementChecked()) { // 为真说明勾选协议,setImageResource()改变勾选图片
			agreeCheckbox.setImageResource(R.drawable.checkbox_selected);
			agreementChecked = true;
		} else {
			agreeCheckbox.setImageResource(R.drawable.checkbox_unselect);
			agreementChecked = false;
		}

		// 非自动登录时显示保存的用户名、密码
		if (!accountStore.isAutoLogin()) {
			// 显示用户信息到UI界面上
			String orgNumber = accountStore.getAccount();
			String password = accountStore.getPassword();
			accountInput.setText(orgNumber);
			passwordInput.setText(password);

		}

		// 是否注销后登录
		if (isLogoff) {
			// 显示用户信息到UI界面上
			String account = accountStore.getAccount();
			String password = accountStore.getPassword();
			accountInput.setText(account);
			passwordInput.setText(password);
			// With auto-login switched off in the store, clearCurrentActivity reads false from
			// isAutoLogin; isLogoff also blocks that login directly.
			accountStore.setAutoLogin(false);
		}

		// 是否手势验证后跳转登录
		fromGestureVerify = getIntent().getBooleanExtra("FromGestureVerify",
				false);
		// Runs after the two blocks above, so it overrides them: only the stored account is kept
		// and the password is blanked.
		if (fromGestureVerify) {
			accountInput.setText(accountStore.getAccount());
			passwordInput.setText("");
		}

		// 版本不匹配跳转过来时显示提示
		fromVersionMatching = getIntent().getBooleanExtra(
				"FromVersionMatching", false);
		// fromVersionMatching must be set before clearCurrentActivity runs below, because that
		// method checks it to avoid logging in while the version dialog is up.
		if (fromVersionMatching) {
			final String downloadBuildUrl = getIntent().getStringExtra(
					"downloadBuildUrl");
			boolean isPrvivateUser = getIntent().getBooleanExtra(
					"isPrivateUser", false);
			String newVerison = getIntent().getStringExtra("newVersion");
			showVersionDialog(downloadBuildUrl, newVerison, isPrvivateUser);
		}

		LogUtils.log("onCreate", "onCreate............");
		// This call may start an automatic login with the stored credentials, so it must come
		// after accountStore and every intent flag have been set.
		clearCurrentActivity();

		boolean teamEdition = WiseApplication.isTeamEdition(this);

		// The gesture-verified flag is set to whether this is the team edition, as reported by
		// WiseApplication.
		WiseApplication.setGestureVerified(teamEdition);

		// The popup lists saved accounts. Its callbacks keep the two fields and the spinner arrow
		// in step with what the user does in it.
		final AccountPopup accountPopup = new AccountPopup(this,	new AccountPopup.AccountPopupListener() {
			@Override
			public void onAccountSelected(String username, String password) {
				accountInput.setText(username);
				// Picking a saved account after gesture verification still leaves the password
				// empty, the same rule onCreate applies.
				if (fromGestureVerify) {
					passwordInput.setText("");
				} else {
					passwordInput.setText(password);
				}
			}

			@Override
			public void onDismiss() {
				spinnerImg
						.setImageResource(R.drawable.ic_expand_more_grey600_24dp);

			}

			@Override
			public void onAccountRemoved(String username) {
				// check active account
				String currentOwner = accountInput.getText().toString();
				if (!TextUtils.isEmpty(currentOwner)) {

					// The store is cleared only when the removed account is the one currently
					// typed. For example, with "a" typed, removing "b" changes nothing.
					if (currentOwner.equals(username)) {
						accountStore.setAccount("");
						accountStore.setPassword("");
						accountInput.setText("");
						passwordInput.setText("");
					}

				}
			}

			@Override
			public void onNoAccount() {
				// With no saved accounts the arrow is hidden, so the popup can no longer be
				// opened.
				spinnerImg.setVisibility(View.GONE);
			}
		});
		phoneTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent( Intent.ACTION_CALL, Uri.parse("tel:4000000000"));

				// Without CALL_PHONE it only requests the permission, with request code 1. The
				// call is placed only on a later tap once the permission is granted.
				if (ActivityCompat.checkSelfPermission(MyLoginActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(MyLoginActivity.this,new String[]{Manifest.permission.CALL_PHONE},1);
				}
				else
				{
					v.getContext().startActivity(intent);
				}

			}
		});
		spinnerImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The arrow switches to the collapse icon while the popup is open, and onDismiss
				// switches it back. The popup is anchored to the divider under the account field.
				spinnerImg
						.setImageResource(R.drawable.ic_expand_less_grey600_24dp);
				accountPopup.show(pwdDivider);
			}
		});

		serviceAgreementTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyLoginActivity.this,
						MyMessageWebViewActivity.class);
				// MyMessageWebViewActivity receives the page address and its title through the
				// loadUrl and titleValue extras.
				intent.putExtra("loadUrl",
						"https://www.portal.example/about/service-terms");
				intent.putExtra("titleValue", "用户服务协议");
				startActivity(intent);
			}
		});

		privacyPolicyTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyLoginActivity.this,
						MyMessageWebViewActivity.class);
				intent.putExtra("loadUrl",
						"http://www.portal.example/about/privacy");
				intent.putExtra("titleValue", "隐私政策");
				startActivity(intent);
			}
		});

		// The box and its label both call toggleAgreement, so either one flips the same state.
		agreeCheckbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleAgreement();
			}

		});

		agreeTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleAgreement();
			}
		});
	}

	/**
	 * Changes the flag and the image together so they never disagree. The login branch of onClick
	 * reads only the flag.
	 */
	private void toggleAgreement() {
		if (!agreementChecked) {
			agreeCheckbox.setImageResource(R.drawable.checkbox_selected);
			agreementChecked = true;
		} else {
			agreeCheckbox.setImageResource(R.drawable.checkbox_unselect);
			agreementChecked = false;
		}
	}

	/**
	 * Chooses the dialog by account type. Private users get a single-button dialog whose only
	 * action opens downloadUrl. Others get a two-button notice naming newVersion, and its second
	 * button just closes it. Both open the URL with an ACTION_VIEW intent, so the system picks the
	 * handler.
	 */
	private void showVersionDialog(final String downloadUrl, String newVersion,
			boolean isPrivateUser) {
		if (isPrivateUser) {
			DialogHelper.showSingleButtonDialog(MyLoginActivity.this,
					"该账户与当前版本不匹配，请下载更新到匹配版本再重试！", "更新匹配版", 20,
					new ActionCallback() {

						@Override
						public void onAction() {
							Intent intent = new Intent();
							intent.setData(Uri.parse(downloadUrl));
							intent.setAction("android.intent.action.VIEW");
							startActivity(intent);
						}
					});

		} else {
			DialogHelper.createTwoButtonDialog(MyLoginActivity.this, "发现新版本【"
					+ newVersion + "】，赶紧下载更新体验吧！", 20, "查看详情",
					"知道了", new ActionCallback() {

						@Override
						public void onAction() {
							Intent intent = new Intent();
							intent.setData(Uri.parse(downloadUrl));
							intent.setAction("android.intent.action.VIEW");
							startActivity(intent);
						}
					}, null).show();
		}
	}

	/**
	 * An automatic login happens only when none of the gesture, logoff or version-mismatch flags
	 * is set, both stored values differ from "", and auto-login was saved. This path passes true
	 * as login's third argument.
	 */
	public void clearCurrentActivity() {

		String storedUsername = accountStore.getAccount();

		String storedPassword = accountStore.getPassword();

		if (!fromGestureVerify) { // 防止手势验证跳进来时自动登陆
			if (!"".equals(storedUsername) && !"".equals(storedPassword)
					&& accountInput != null) {
				if (!isLogoff) {
					// 显示用户信息到UI界面上
					accountInput.setText(storedUsername);
					passwordInput.setText(storedPassword);
					boolean pwdSaved = accountStore.isAutoLogin();
					if (pwdSaved) {
						if(!fromVersionMatching){
							login(storedUsername, storedPassword, true);
						}
					}

				}
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The activity itself is the listener, so these clicks go through onClick below. They are
		// reattached on every start.
		if (registerTv != null) {
			// 注册按钮按下事件监听

			registerTv.setOnClickListener(this);

			// 登录按钮事件监听
			loginButton.setOnClickListener(this);

			findPasswordTv.setOnClickListener(this);

			settingsButton.setOnClickListener(this);

		}

	}

	@Override
	public void onClick(View v) {

		// Only the login branch is throttled; settings, register and find-password open
		// immediately.
		switch (v.getId()) {
		case R.id.gth_login_title_setting_btn:
			openSettings();
			break;
		case R.id.mylogin_activity_login_btn_login:
			// isRapidClick both tests and records the time, and a rejected tap does not extend the
			// window. With taps at 0 s, 3 s and 6 s, the first passes, the second is ignored and
			// the third passes. Because the throttle runs before the agreement check, a tap
			// refused for an unticked box still starts the five-second window.
			if(!isRapidClick()){
				if(!agreementChecked){
					ToastUtils.showToast(this, "请阅读并勾选页面协议");
					return;
				}
				account = accountInput.getText().toString().trim();
				password = passwordInput.getText().toString().trim();
				// The third argument is the result of isNetworkConnected, which checks only that
				// neither field is blank and shows a toast otherwise.
				login(account,password,isNetworkConnected());
			}
			

			break;
		case R.id.mylogin_activity_login_btn_register:
			openRegister("register");
			break;
		case R.id.gth_login_find_password_tv:
			ActivityTransition.open(MyLoginActivity.this,
					FindPwdActivity.class);
			break;
		default:
			break;

		}

	}

	private void openSettings() {
		startActivity(new Intent(this, SettingsPrivateCloudAddressActivity.class));
	}

	/**
	 * 切换到注册界面
	 */
	private void openRegister(String registerParam) {
		Intent intent = new Intent(this, RegisterCloudActivity.class);
		intent.putExtra("registerParam", registerParam);
		startActivity(intent);
		ActivityTransition.applyEnterAnimation(MyLoginActivity.this);
	}
	
	
	public void login(String username, String password, boolean fromGestureVerified) {
		// Passes a fixed true as the fourth argument of the inherited fetchIpThenLogin.
		fetchIpThenLogin(username, password, fromGestureVerified, true);
	}

	@Override
	protected void onLoginResult(final boolean success, String msg,
								final String username) {

		// The progress dialog is dismissed only while the activity is not finishing.
		if (!isFinishing()) {
			DialogUtils2.dismissProgressDialog();
		}

		try {

			if (success) { // 登录成功
				// Initialize serverConfig
				String appVersionCode = "" + DeviceInfo.getVersionCode(this);
				String appVersionName = DeviceInfo.getVersionName(this);
				String build = "" + DeviceInfo.getVersionCode(this);
				String version = DeviceInfo.getVersionName(this);

				// Seeds the server config with the local version for both the client and server
				// fields, and empty strings for the URL and message. The branches below overwrite
				// it when the user info carries build data.
				WiseApplication.setServerConfig(appVersionCode, appVersionName, build, version, "", "");

				// A "public" section takes precedence over "private". Public accounts are offered
				// an update only when the local code is lower, while private accounts are stopped
				// unless it matches exactly.
				if(userInfo.has("public")){
					Map<String,String> publicInfo = JsonUtils.toStringMap(userInfo.getString("public"));
					String version2 = publicInfo.get("android_verison");
					String downloadBuildUrl2 = publicInfo.get("android_build_url");
					String build2 = publicInfo.get("android_build_id");
					if(null != downloadBuildUrl2 && null != build2) {// 去除地址中的"/dl/"和"/dl"
						// The order of the replacements matters. Removing "/dl/" first turns
						// "x/dl/y" into "xy", whereas removing "/dl" first would leave "x/y".
						final String downloadBuildUrl = downloadBuildUrl2.replace("/dl/", "").replace("/dl", "");

						WiseApplication.setServerConfig("" + DeviceInfo.getVersionCode(this), DeviceInfo.getVersionName(this), build2, version2, downloadBuildUrl, "发现新版本【" + version2 + "】，赶紧下载更新体验吧！");

						// BigDecimal compares the values numerically, so build2 must be a numeric
						// string. For example, local 12 against "15" gives -1 and shows the
						// prompt, while against "12" it gives 0 and continues. A non-numeric
						// build2 throws NumberFormatException, which the JSONException catch does
						// not handle.
						int compareValue = (new BigDecimal(DeviceInfo
								.getVersionCode(MyLoginActivity.this)))
								.compareTo(new BigDecimal(build2));

						if (compareValue == -1) {
							updateDialog = DialogHelper.createTwoButtonDialog(
									MyLoginActivity.this, "发现新版本【"
											+ version2 + "】，赶紧下载更新体验吧！", 20,
									"查看详情", "知道了", new ActionCallback() {

										@Override
										public void onAction() {
											Intent intent = new Intent();
											intent.setData(Uri
													.parse(downloadBuildUrl));
											intent.setAction("android.intent.action.VIEW");
											startActivity(intent);
										}
									}, new ActionCallback() {

										@Override
										public void onAction() {
											navigateToMain(username);
										}
									});
							// The dialog is shown only while the activity is not finishing. Its
							// second button continues to the main screen; the first opens the
							// download page without navigating.
							if (!isFinishing()) {
								updateDialog.show();
							}

						} else {
							navigateToMain(username);
						}
					}else{
						navigateToMain(username);
					}
				}else if(userInfo.has("private")) {
					Map<String,String> privateInfo = JsonUtils.toStringMap(userInfo.getString("private"));
					String downloadBuildUrl2 = privateInfo.get("android_build_url");
					String version2 = privateInfo.get("android_verison");
					String build2 = privateInfo.get("android_build_id");
					if(null != downloadBuildUrl2 && null != build2) {// 去除地址中的"/dl/"和"/dl"
						final String downloadBuildUrl = downloadBuildUrl2.replace("/dl/", "").replace("/dl", "");

						WiseApplication.setServerConfig("" + DeviceInfo.getVersionCode(this), DeviceInfo.getVersionName(this), build2, version2, downloadBuildUrl, "该账户与当前版本不匹配，请下载更新到匹配版本再重试！");

						int compareValue = (new BigDecimal(DeviceInfo
								.getVersionCode(MyLoginActivity.this)))
								.compareTo(new BigDecimal(build2));

						// Any difference, higher or lower, stops a private account. The dialog
						// only offers the download, so this login does not reach the main screen.
						if (compareValue != 0) {
							DialogHelper.showSingleButtonDialog(MyLoginActivity.this,
									"该账户与当前版本不匹配，请下载更新到匹配版本再重试！", "更新匹配版", 20,
									new ActionCallback() {

										@Override
										public void onAction() {
											Intent intent = new Intent();
											intent.setData(Uri
													.parse(downloadBuildUrl));
											intent.setAction("android.intent.action.VIEW");
											startActivity(intent);
										}
									});
						} else {
							navigateToMain(username);
						}
					}else{
						navigateToMain(username);
					}
				} else {
					navigateToMain(username);
				}

			} else {
				// On failure only the message is shown, and the fields keep what was typed.
				Toast.makeText(MyLoginActivity.this, msg, Toast.LENGTH_SHORT)
						.show();
			}
		} catch (JSONException e) {
			// A malformed "public" or "private" value ends here, with no navigation and no message
			// to the user.
			e.printStackTrace();
		}

	}

	/**
	 * Reached from every success branch that does not stop at a version dialog. The order is:
	 * optional IM connect, afterLogin, open the main screen, then start AlarmService.
	 */
	private void navigateToMain(String username) {
		if (hasImModule) {
			connectRongIM();
		}

		afterLogin(username, this);

		Intent intent = new Intent(MyLoginActivity.this,
				MainGroupActivity.class);
		if (fromStaticShortcut && shortcutUri != null) {
			intent.setData(shortcutUri);
			intent.putExtra("fromStaticShortcut", true);
		}
		startActivity(intent);
		Intent alarmIntent = new Intent(MyLoginActivity.this,
				AlarmService.class);
		// 启动定时闹铃Service
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// From Android 8 (API 26) a service started from the background must go through
			// startForegroundService, which requires the service to call startForeground soon
			// after.
			startForegroundService(alarmIntent);
		} else {
			startService(alarmIntent);
		}
	}

	/**
	 * Returns false, shows a toast and dismisses the progress dialog when either trimmed field is
	 * empty; otherwise returns true.
	 */
	public boolean isNetworkConnected() {
		if (accountInput != null
				&& accountInput.getText().toString().trim().equals("")
				|| passwordInput.getText().toString().trim()
						.equals("")) {// 检查用户名和密码是否为空
			// 弹出提示面板
			Toast.makeText(this,
					getString(R.string.mylogin_activity_account_empty_toast),
					Toast.LENGTH_SHORT).show();
			DialogUtils2.dismissProgressDialog();
			return false;

		}
		return true;

	}
	
	//防连按时间
	private static long lastClick_time = 0;
		
	/**
	 * 屏蔽快速重复点击，指定5s的有效点击的有效时限<br/>
	 */
	public static boolean isRapidClick() {
		// lastClick_time is static, so the five-second window is shared by every instance of this
		// activity within the process.
		boolean flag = false;
		long millis = System.currentTimeMillis();
		if (millis - lastClick_time < 1000L * 5) {
			flag = true;
		} else {
			lastClick_time = millis;
		}
		return flag;
	}

	/**
	 * 用户按键响应
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 按返回键时回到桌面
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Sends the user to the home screen, then still passes the key to super, so the
			// default back handling also runs.
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the reference to the dialog built in onLoginResult.
		updateDialog = null; // 销毁更新Dialog
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// The result for request code 1 from the phone link arrives here but starts nothing, so
		// the user must tap the number again.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
