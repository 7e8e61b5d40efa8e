// Plain stand-in for the RongCloud IM kit's RongContext (the kit's context, made by RongIM.init,
// with its user-info cache), for the project's callers.
package io.rong.imkit;

import android.content.Context;
import android.content.ContextWrapper;

import io.rong.imlib.model.UserInfo;

import java.util.HashMap;
import java.util.Map;

public class RongContext extends ContextWrapper {

	private static RongContext instance;

	private final Map<String, UserInfo> userInfoCache = new HashMap<String, UserInfo>();

	private RongContext(Context base) {
		super(base);
	}

	static void init(Context context) {
		instance = new RongContext(context.getApplicationContext());
	}

	public static RongContext getInstance() {
		return instance;
	}

	void putUserInfo(UserInfo userInfo) {
		userInfoCache.put(userInfo.getUserId(), userInfo);
	}

	public UserInfo getUserInfoFromCache(String userId) {
		return userInfoCache.get(userId);
	}
}
