/*
 * Reads and writes login data in the private "login_account" preferences: account, password,
 * auto-login and agreement flags, mobile token, last activity type and a per-user drill-down flag.
 * Each setter commits at once, so a value is stored when the setter returns. Logged-in state is
 * derived from the token alone.
 */
package com.velnorel.privatization.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存登录账号、密码及登录相关选项.
 */
public class AccountStore {

	private static final String PREFS_NAME = "login_account";

	private final SharedPreferences prefs;

	public AccountStore(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 登录账号（登录成功时以setUserName保存）
	 */
	public String getAccount() {
		// Returns "" rather than null when nothing was saved.
		return prefs.getString("account", "");
	}

	public void setAccount(String account) {
		prefs.edit().putString("account", account).commit();
	}

	/**
	 * getUserName, setUserName and getLoginAccount all go through the same "account" key, so they
	 * always agree.
	 */
	public String getUserName() {
		return getAccount();
	}

	public void setUserName(String userName) {
		setAccount(userName);
	}

	public String getLoginAccount() {
		return getAccount();
	}

	public String getPassword() {
		return prefs.getString("password", "");
	}

	public void setPassword(String password) {
		prefs.edit().putString("password", password).commit();
	}

	public void setRememberPassword(boolean remember) {
		prefs.edit().putBoolean("rememberPassword", remember).commit();
	}

	public boolean isAutoLogin() {
		return prefs.getBoolean("autoLogin", false);
	}

	public void setAutoLogin(boolean autoLogin) {
		prefs.edit().putBoolean("autoLogin", autoLogin).commit();
	}

	public boolean isAgreementChecked() {
		return prefs.getBoolean("agreementChecked", false);
	}

	public String getMobileToken() {
		return prefs.getString("mobileToken", "");
	}

	public void setMobileToken(String mobileToken) {
		prefs.edit().putString("mobileToken", mobileToken).commit();
	}

	/**
	 * 最近一次新建的活动类型（systemTypeCode）
	 */
	public void setTypeCode(String typeCode) {
		prefs.edit().putString("typeCode", typeCode).commit();
	}

	/**
	 * 该用户的首页图表是否默认开启下钻
	 */
	public boolean isPenetrateEnabled(String userId) {
		// The key is the user id plus "_penetrate", for example "u1_penetrate", so each user on
		// the device keeps a separate flag that is off by default.
		return prefs.getBoolean(userId + "_penetrate", false);
	}

	/**
	 * 是否已登录（登录时保存了移动端令牌）
	 */
	public boolean isLoggedIn() {
		String token = getMobileToken();
		// An empty token counts as logged out, and getString's "" default covers a token that was
		// never saved.
		return token != null && token.length() > 0;
	}
}
