// Plain stand-in for the Bugly SDK's CrashReport, for the project's callers; the real SDK is an
// Android-only binary that uploads crashes to its own servers, so nothing is kept or sent here.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {

	public static class UserStrategy {

		public UserStrategy(Context context) {
		}

		public void setAppChannel(String appChannel) {
		}

		public void setUploadProcess(boolean uploadProcess) {
		}
	}

	public static void initCrashReport(Context context, String appId, boolean debug, UserStrategy strategy) {
	}

	public static void setUserId(String userId) {
	}

	public static void putUserData(Context context, String key, String value) {
	}
}
