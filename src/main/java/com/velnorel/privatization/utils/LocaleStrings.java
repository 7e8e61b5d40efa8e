/*
 * Looks up display text in the language map held by WiseApplication, falling back to the key
 * itself, so keys not yet translated or loaded still show something readable. saveLanguage stores
 * the server's language JSON under a caller-chosen name in the "language" preferences and installs
 * it; loadLanguage reinstalls a saved copy, and lookups made before either runs return their keys.
 * The two-key forms join two lookups with no separator, and the other names delegate to these.
 */
package com.velnorel.privatization.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnorel.privatization.activity.WiseApplication;

import org.json.JSONException;

import java.util.Map;

/**
 * 多语言文字：登录时服务器下发的语言数据（键 -> 文字），保存在本地并放在WiseApplication中.
 */
public class LocaleStrings {

	private static final String PREFS_NAME = "language";

	/**
	 * 键对应的文字；语言数据中没有时返回键本身
	 */
	public static String getString(String key) {
		Map<String, String> map = WiseApplication.getLanguageMap();
		// A key mapped to null falls back too. With no map loaded, getString("save") gives "save".
		if (map != null && map.get(key) != null) {
			return map.get(key);
		}
		return key;
	}

	public static String get(String key) {
		return getString(key);
	}

	public static String getLocalized(String key) {
		return getString(key);
	}

	public static String getLocaleString(String key) {
		return getString(key);
	}

	/**
	 * 两个词的文字连在一起，如 save + fail
	 */
	public static String getString(String first, String second) {
		// With save mapped to "Save" and fail to "Failed", the result is "SaveFailed"; a missing
		// key adds the key itself.
		return getString(first) + getString(second);
	}

	public static String get(String first, String second) {
		return getString(first, second);
	}

	public static String getJoined(String first, String second) {
		return getString(first, second);
	}

	public static String getJoinedString(String first, String second) {
		return getString(first, second);
	}

	public static String join(String first, String second) {
		return getString(first, second);
	}

	public static String getCombined(String first, String second) {
		return getString(first, second);
	}

	public static String getCombinedString(String first, String second) {
		return getString(first, second);
	}

	public static String getEntityString(String first, String second) {
		return getString(first, second);
	}

	public static String getInGroup(String first, String second) {
		return getString(first, second);
	}

	public static String getFromSection(String first, String second) {
		return getString(first, second);
	}

	public static String getModuleString(String first, String second) {
		return getString(first, second);
	}

	public static String getLocaleStrings(String first, String second) {
		return getString(first, second);
	}

	/**
	 * 保存服务器下发的语言数据并启用
	 */
	public static void saveLanguage(Context context, String languageJson, String name) throws JSONException {
		// toMap returns an empty map for text that is not a JSON object, which is still saved and
		// installed, after which every lookup returns its key.
		Map<String, String> map = JsonUtils.toMap(languageJson);
		// commit writes synchronously, so the saved copy is on disk before the map is switched.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(name, languageJson).commit();
		WiseApplication.setLanguageMap(map);
	}

	/**
	 * 启用上次保存的语言数据
	 */
	public static void loadLanguage(Context context, String name) throws JSONException {
		if (context == null) {
			// A null context falls back to the application instance, so it can be called before
			// any activity exists.
			context = WiseApplication.getInstance();
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String languageJson = prefs.getString(name, null);
		// If nothing was saved under this name, the map currently installed is left as it is.
		if (languageJson != null) {
			WiseApplication.setLanguageMap(JsonUtils.toMap(languageJson));
		}
	}

	/**
	 * 权限被拒绝时的提示
	 */
	public static String getPermissionDeniedMessage(android.content.Context context) {
		return getString("permissionDeniedFunctionUnavailable");
	}

	/** 没有权限时的提示 */
	public static String getPermissionTip(android.content.Context context) {
		return getPermissionDeniedMessage(context);
	}

	/** 没有拨打电话权限时的提示 */
	public static String getNoCallPermissionMessage(android.content.Context context) {
		return getPermissionDeniedMessage(context);
	}

	public static String getFormatted(String first, String second) {
		return getString(first, second);
	}
}
