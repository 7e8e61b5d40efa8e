/*
 * Holds a static instance set by init, and getInstance returns null before init. refreshUserCache
 * pushes every user saved by RongCloudInitializer into RongIM's user-info cache.
 */
package com.velnorel.privatization.activity.rongcloud;

import android.content.Context;

import com.velnorel.privatization.model.rongim.UserInfos;

import io.rong.imkit.RongIM;

/**
 * 融云界面相关的设置：把已保存用户的信息交给IM缓存.
 */
public class RongCloudConfig {

	private static RongCloudConfig instance;

	public static void init(Context context) {
		instance = new RongCloudConfig();
	}

	public static RongCloudConfig getInstance() {
		return instance;
	}

	/**
	 * 用已保存的用户信息刷新IM的用户缓存
	 */
	public void refreshUserCache() {
		RongCloudInitializer initializer = RongCloudInitializer.getInstance();
		// Does nothing until RongCloudInitializer.init has run.
		if (initializer == null) {
			return;
		}
		for (UserInfos user : initializer.getUserList()) {
			RongIM.getInstance().refreshUserInfoCache(initializer.getUserInfo(user.getUserid()));
		}
	}
}
