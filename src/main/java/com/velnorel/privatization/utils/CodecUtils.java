/*
 * Converts text to and from UTF-8 Base64 without line breaks.
 */
package com.velnorel.privatization.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * 登录状态里的账号、密码及服务器下发的组织ID所用的Base64编码.
 */
public class CodecUtils {

	public static String encode(String value) {
		if (value == null) {
			// null maps to "" in both directions.
			return "";
		}
		try {
			return Base64.encodeToString(value.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	public static String decode(String value) {
		if (value == null) {
			return "";
		}
		try {
			return new String(Base64.decode(value, Base64.NO_WRAP), "UTF-8");
		} catch (IllegalArgumentException e) {
			// Text that is not valid Base64 comes back unchanged.
			return value;
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
