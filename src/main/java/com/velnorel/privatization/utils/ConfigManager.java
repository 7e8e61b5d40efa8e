/*
 * Holds one shared instance created at class load; init stores the application context in it.
 */
package com.velnorel.privatization.utils;

import android.content.Context;

/**
 * 应用配置：启动时以应用Context初始化.
 */
public class ConfigManager {

	private static final ConfigManager instance = new ConfigManager();

	private Context context;

	public static ConfigManager getInstance() {
		return instance;
	}

	public void init(Context context) {
		// The application context lives as long as the app, so keeping it in a static singleton
		// does not hold an activity in memory.
		this.context = context.getApplicationContext();
	}
}
