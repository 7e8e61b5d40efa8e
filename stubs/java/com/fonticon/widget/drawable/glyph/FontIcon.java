// Plain stand-in for the font-icon library's glyph enum, for the project's callers: the Font
// Awesome glyphs the code draws, by iconify's names.
package com.fonticon.widget.drawable.glyph;

public enum FontIcon {
	fa_angle_down, fa_angle_up, fa_square_o, fa_check_square_o
}
