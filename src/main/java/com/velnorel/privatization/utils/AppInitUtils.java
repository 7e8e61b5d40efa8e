/*
 * Turns on log output by setting LogUtils's shared static flag.
 */
package com.velnorel.privatization.utils;

/**
 * 启动时的初始化：打开日志输出.
 */
public class AppInitUtils {

	public static void init() {
		LogUtils.enabled = true;
	}
}
