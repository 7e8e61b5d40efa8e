// Plain stand-in for the Baidu map SDK's SDKInitializer, for the project's callers; the real SDK is
// an Android-only binary that checks its key with its own servers, so there is nothing to set up.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	public static void initialize(Context context) {
	}
}
