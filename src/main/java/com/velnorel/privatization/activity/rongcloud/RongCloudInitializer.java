/*
 * Keeps a static instance holding one private SharedPreferences file, where saved IM users live as
 * a single JSON list under the users key. Every read parses that list again, and updateUser
 * rewrites it whole.
 */
package com.velnorel.privatization.activity.rongcloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.reflect.TypeToken;
import com.velnorel.privatization.model.rongim.UserInfos;
import com.velnorel.privatization.utils.JsonUtils;

import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 融云的本地数据：登录信息（DEMO_*）与已保存的IM用户.
 */
public class RongCloudInitializer {

	private static RongCloudInitializer instance;

	private final SharedPreferences preferences;

	private RongCloudInitializer(Context context) {
		preferences = context.getSharedPreferences("rong_config", Context.MODE_PRIVATE);
	}

	public static void init(Context context) {
		// Keeping the application context means the static instance holds no activity.
		instance = new RongCloudInitializer(context.getApplicationContext());
	}

	public static RongCloudInitializer getInstance() {
		return instance;
	}

	public SharedPreferences getPreferences() {
		return preferences;
	}

	/**
	 * 已保存的IM用户
	 */
	public List<UserInfos> getUserList() {
		String json = preferences.getString("users", null);
		if (json == null) {
			return new ArrayList<UserInfos>();
		}
		return JsonUtils.fromJson(json, new TypeToken<List<UserInfos>>() {
		});
	}

	/**
	 * 按id更新已保存的用户
	 */
	public void updateUser(UserInfos user) {
		List<UserInfos> users = getUserList();
		for (int i = 0; i < users.size(); i++) {
			// Every entry with a matching id is replaced, not just the first. A user whose id is
			// absent is not added, and a null id changes nothing, though the list is still written
			// back.
			if (user.getId() != null && user.getId().equals(users.get(i).getId())) {
				users.set(i, user);
			}
		}
		preferences.edit().putString("users", JsonUtils.toJson(users)).apply();
	}

	/**
	 * 已保存用户的IM信息，没有时返回null
	 */
	public UserInfo getUserInfo(String userId) {
		for (UserInfos user : getUserList()) {
			if (userId != null && userId.equals(user.getUserid())) {
				return new UserInfo(user.getUserid(), user.getUsername(),
						user.getPortrait() == null ? null : Uri.parse(user.getPortrait()));
			}
		}
		return null;
	}
}
