/*
 * Thin wrapper over one private SharedPreferences file chosen by name. Every write commits
 * synchronously, and every read falls back to a per-key default. Generic string accessors sit
 * beside named keys for server URLs, account, login state, session, push registration and push
 * binding.
 */
package com.velnorel.privatization.activity.pushchat.data.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnorel.privatization.activity.WiseApplication;

/**
 * 一个命名的SharedPreferences存储：服务器地址、推送与登录状态、草稿内容等.
 */
public class DraftStore {

	private final SharedPreferences prefs;

	public DraftStore(Context context, String name) {
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getString(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	public void putString(String key, String value) {
		// commit blocks the calling thread until the value is written, unlike apply.
		prefs.edit().putString(key, value).commit();
	}

	/**
	 * getValue and getTime are both plain string reads that default to empty, so a missing key and
	 * a stored empty value look the same.
	 */
	public String getValue(String key) {
		return getString(key, "");
	}

	public void putValue(String key, String value) {
		putString(key, value);
	}

	public String getTime(String key) {
		return getString(key, "");
	}

	public void putTime(String key, String time) {
		putString(key, time);
	}

	/**
	 * 分区服务器地址（newServerUrlParam）
	 */
	public String getNewServerUrl() {
		// Falls back to the application's base URL while no server has been saved;
		// getPrivateCloudUrl uses the same fallback.
		return getString("serverUrl", WiseApplication.getBaseUrl());
	}

	public void setServerUrl(String url) {
		putString("serverUrl", url);
	}

	/**
	 * 私有云服务器地址（privateCloudUrlParam）
	 */
	public String getPrivateCloudUrl() {
		return getString("privateCloudUrl", WiseApplication.getBaseUrl());
	}

	public void setPrivateCloudUrl(String url) {
		putString("privateCloudUrl", url);
	}

	public String getUserAccount() {
		return getString("userAccount", "");
	}

	public void setUserAccount(String account) {
		putString("userAccount", account);
	}

	public int getLoginState() {
		return prefs.getInt("loginState", 0);
	}

	public void setLoginState(int state) {
		prefs.edit().putInt("loginState", state).commit();
	}

	public String getSessionId() {
		return getString("sessionId", "");
	}

	public void setSessionId(String sessionId) {
		putString("sessionId", sessionId);
	}

	/**
	 * Reads the registrationId key that setRegistrationId writes.
	 */
	public String getJPushUserId() {
		return getString("registrationId", "");
	}

	public void setRegistrationId(String registrationId) {
		putString("registrationId", registrationId);
	}

	public void setPushBound(boolean bound) {
		prefs.edit().putBoolean("pushBound", bound).commit();
	}

	/** 没有时为 null */
	public String getString(String key) {
		return getString(key, null);
	}
}
