// Plain stand-in for the font-icon library's FontIcons, for the project's callers: its enum Icon
// names the Font Awesome glyphs the code draws, by iconify's names.
package com.fonticon.view.drawable;

public class FontIcons {

	public enum Icon {
		fa_square_o, fa_check_square_o
	}
}
