/*
 * Keeps only the Context it is built with and has no methods beyond its constructor.
 */
package com.velnorel.privatization.utils;

import android.content.Context;

/**
 * 版本检查：登录时服务器返回私有版本号后创建.
 */
public class VersionChecker {

	private final Context context;

	public VersionChecker(Context context) {
		this.context = context;
	}
}
