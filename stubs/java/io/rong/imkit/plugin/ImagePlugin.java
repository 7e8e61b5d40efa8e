// Plain stand-in for the RongCloud IM kit's ImagePlugin (the "send a picture" button), for the
// project's callers; the kit's picture picker is not here, so a tap does nothing.
package io.rong.imkit.plugin;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;

import io.rong.imkit.RongExtension;

public class ImagePlugin implements IPluginModule {

	@Override
	public Drawable obtainDrawable(Context context) {
		return null;
	}

	@Override
	public String obtainTitle(Context context) {
		return "Image";
	}

	@Override
	public void onClick(Fragment currentFragment, RongExtension extension) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
