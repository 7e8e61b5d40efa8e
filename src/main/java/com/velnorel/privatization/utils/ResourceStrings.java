/*
 * Every lookup is forwarded to LocaleStrings: getString and get are interchangeable, and
 * getJoinedString passes both keys to its two-argument getString.
 */
package com.velnorel.privatization.utils;

/**
 * 多语言文字（同LocaleStrings）.
 */
public class ResourceStrings {

	public static String getString(String key) {
		return LocaleStrings.getString(key);
	}

	public static String get(String key) {
		return LocaleStrings.getString(key);
	}

	public static String getJoinedString(String first, String second) {
		return LocaleStrings.getString(first, second);
	}
}
