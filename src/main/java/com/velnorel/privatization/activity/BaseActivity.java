/*
 * Registers every screen with the shared WiseApplication and keeps the application's
 * current-screen record pointing at whichever screen is resumed. It also gives subclasses helpers
 * for permissions, phone calls and opening filtered entity lists. Subclasses must call
 * super.onCreate first, because the application, context and title bar fields are set there and
 * used afterwards.
 */
package com.velnorel.privatization.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;

/**
 * 登录后各界面的基类：登记到应用的界面列表，记录当前界面.
 */
public class BaseActivity extends FragmentActivity implements View.OnClickListener {

	protected WiseApplication application;

	protected Context mContext;

	/** 状态栏下与标题栏同色的背景 */
	protected com.velnorel.privatization.utils.TitleBar titleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A no-title request must come before any content is set; subclasses call setContentView
		// after super.onCreate, which keeps that order.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The application object must be a WiseApplication, or this cast fails.
		application = (WiseApplication) getApplicationContext();
		application.addActivity(this);
		mContext = this;
		titleBar = new com.velnorel.privatization.utils.TitleBar(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		application.setCurrentActivity(this);
	}

	@Override
	protected void onPause() {
		// Clears the record only when it still points at this screen, so a screen already recorded
		// as current is not wiped by another screen's pause.
		if (application.getCurrentActivity() == this) {
			application.setCurrentActivity((android.app.Activity) null);
		}
		super.onPause();
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Returns true when checkPermission is already granted; otherwise asks for all of perms with
	 * requestCode (the answer comes to onRequestPermissionsResult) and returns false.
	 */
	public static boolean requestPermissionIfNeeded(android.app.Activity activity, String[] perms,
			String checkPermission, int requestCode) {
		// Only checkPermission is tested, while perms may hold more; e.g. checking CALL_PHONE with
		// perms {CALL_PHONE, CAMERA} asks for both when CALL_PHONE is missing.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(activity,
				checkPermission) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		android.support.v4.app.ActivityCompat.requestPermissions(activity, perms, requestCode);
		return false;
	}

	/**
	 * 拨打电话：有拨号权限时直接呼出，否则打开拨号盘
	 */
	public void callPhone(Context context, String number) {
		boolean canCall = android.support.v4.content.ContextCompat.checkSelfPermission(context,
				android.Manifest.permission.CALL_PHONE) == android.content.pm.PackageManager.PERMISSION_GRANTED;
		// With the permission granted, ACTION_CALL places the call at once; otherwise ACTION_DIAL
		// opens the dialer with the number filled in, e.g. "123" becomes tel:123.
		android.content.Intent intent = new android.content.Intent(
				canCall ? android.content.Intent.ACTION_CALL : android.content.Intent.ACTION_DIAL,
				android.net.Uri.parse("tel:" + number));
		context.startActivity(intent);
	}

	public void makePhoneCall(Context context, String number) {
		callPhone(context, number);
	}

	/**
	 * 打开某实体按条件过滤的记录列表（如报告统计项对应的记录）
	 *
	 * @param filter 过滤条件
	 * @param label 列表标题
	 * @param animate 是否播放进入动画
	 */
	public static void startEntityActivity(android.app.Activity activity, String entityName, String filter,
			String label, boolean animate) {
		android.content.Intent intent = new android.content.Intent(activity,
				com.velnorel.privatization.activity.common.CustomizeActivity.class);
		// These three extra keys are the ones CustomizeActivity reads and forwards to its list
		// fragment.
		intent.putExtra("entityName", entityName);
		intent.putExtra("homeFilterSql", filter);
		intent.putExtra("homeFilterName", label);
		activity.startActivity(intent);
		if (animate) {
			com.velnorel.privatization.utils.ActivityTransition.enter(activity);
		}
	}
}
