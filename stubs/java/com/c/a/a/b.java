// Plain stand-in for the obfuscated icon-font class com.c.a.a.b, for the project's callers: its
// enum a_2 names the Font Awesome glyphs the code draws (by iconify's names).
package com.c.a.a;

public class b {

	public enum a_2 {
		fa_angle_down, fa_angle_up, fa_square_o, fa_check_square_o, fa_share_alt
	}
}
