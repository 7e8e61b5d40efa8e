// Plain stand-in for the obfuscated image loader helper cn.a.a.a.c.a_2, for the project's callers:
// a() gives the default display options.
package cn.a.a.a.c;

import cn.a.a.a.b.a.b;

public class a_2 {

	public static b a() {
		return new b();
	}
}
