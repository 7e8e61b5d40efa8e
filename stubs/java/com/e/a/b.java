// Plain stand-in for the obfuscated analytics page tracker com.e.a.b (b = page resumed, a = page
// paused), for the project's callers; the real one reports to its own servers, so nothing is sent.
package com.e.a;

import android.content.Context;

public class b {

	public static void b(Context context) {
	}

	public static void a(Context context) {
	}
}
