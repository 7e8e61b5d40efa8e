// Plain stand-in for the RongCloud IM kit's FilePlugin (the "send a file" button), for the project's
// callers; the kit's file picker is not here, so a tap does nothing.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;

import io.rong.imkit.RongExtension;
import io.rong.imkit.plugin.IPluginModule;

public class FilePlugin implements IPluginModule {

	@Override
	public Drawable obtainDrawable(Context context) {
		return null;
	}

	@Override
	public String obtainTitle(Context context) {
		return "File";
	}

	@Override
	public void onClick(Fragment currentFragment, RongExtension extension) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
