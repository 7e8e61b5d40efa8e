// Plain stand-in for the obfuscated Testin crash/usage agent com.testin.agent.a_2 (a = resumed,
// b = paused, a(context, event) = touch), for the project's callers; the real one reports to its
// own servers, so nothing is sent.
package com.testin.agent;

import android.content.Context;
import android.view.MotionEvent;

public class a_2 {

	public static void a(Context context) {
	}

	public static void b(Context context) {
	}

	public static void a(Context context, MotionEvent event) {
	}
}
