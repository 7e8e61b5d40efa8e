// Plain stand-in for the obfuscated icon-font drawable com.c.a.a.a_2, for the project's callers:
// iconify's IconDrawable (on the class path) does the drawing; c(colorRes) and a(sizeDp) are its
// obfuscated colorRes and sizeDp.
package com.c.a.a;

import android.content.Context;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

public class a_2 extends IconDrawable {

	public a_2(Context context, b.a_2 icon) {
		super(context, Iconify.IconValue.valueOf(icon.name()));
	}

	public a_2 c(int colorRes) {
		colorRes(colorRes);
		return this;
	}

	public a_2 a(int sizeDp) {
		sizeDp(sizeDp);
		return this;
	}
}
