// Plain stand-in for the font-icon library's FontIconDrawable, for the project's callers (both
// packages the code names it in): iconify's IconDrawable (on the class path) does the drawing.
package com.fonticon.widget.drawable;

import android.content.Context;

import com.fonticon.view.drawable.FontIcons;
import com.fonticon.widget.drawable.glyph.FontIcon;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

public class FontIconDrawable extends IconDrawable {

	public FontIconDrawable(Context context, FontIcon icon) {
		super(context, Iconify.IconValue.valueOf(icon.name()));
	}

	public FontIconDrawable(Context context, FontIcons.Icon icon) {
		super(context, Iconify.IconValue.valueOf(icon.name()));
	}

	public FontIconDrawable setColorResource(int colorRes) {
		colorRes(colorRes);
		return this;
	}

	public FontIconDrawable setSizeDp(int sizeDp) {
		sizeDp(sizeDp);
		return this;
	}

	/** takes a colour resource, as setColorResource */
	public FontIconDrawable color(int colorRes) {
		return setColorResource(colorRes);
	}

	/** takes dp, as setSizeDp */
	public FontIconDrawable size(int sizeDp) {
		return setSizeDp(sizeDp);
	}
}
