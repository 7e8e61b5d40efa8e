// Plain stand-in for the ypy EventBus fork's obfuscated entry class c, for the project's callers:
// c.a() is the default bus (EventBus.getDefault()).
package com.ypy.eventbus;

public class c {

	public static EventBus a() {
		return EventBus.getDefault();
	}
}
