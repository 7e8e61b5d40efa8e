// Plain stand-in for the obfuscated string helper cn.a.a.a.c.i, for the project's callers:
// b(text) tells whether the text is empty.
package cn.a.a.a.c;

public class i {

	public static boolean b(String text) {
		return text == null || text.length() == 0;
	}
}
