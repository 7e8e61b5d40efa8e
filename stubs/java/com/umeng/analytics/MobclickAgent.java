// Plain stand-in for the Umeng analytics SDK's MobclickAgent, for the project's callers; the real
// SDK is an Android-only binary that reports to its own servers, so nothing is sent.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public enum EScenarioType {
		E_UM_NORMAL
	}

	public static void setScenarioType(Context context, EScenarioType type) {
	}

	/** obfuscated switch of the SDK (catching uncaught exceptions) */
	public static void a(boolean enabled) {
	}
}
