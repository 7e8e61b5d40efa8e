// Plain stand-in for the obfuscated image loader com.d.a.r (Picasso-style: r.a(context) is with,
// a(resId) load then placeholder, b(resId) error, a(imageView) into), for the project's callers;
// the callers only load drawable resources, which go straight into the view.
package com.d.a;

import android.content.Context;
import android.widget.ImageView;

public class r {

	private int resId;

	public static r a(Context context) {
		return new r();
	}

	/** the first call names the resource to load; later calls the placeholder, not needed here */
	public r a(int resId) {
		if (this.resId == 0) {
			this.resId = resId;
		}
		return this;
	}

	/** the resource shown on error: a resource load does not fail */
	public r b(int resId) {
		return this;
	}

	public void a(ImageView imageView) {
		imageView.setImageResource(resId);
	}
}
