/*
 * Lays a strip the height of the status bar across the top of the activity's decor view and lets
 * callers show it, colour it or give it a shadow; the strip starts hidden.
 */
package com.velnorel.privatization.utils;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 沉浸式状态栏：在透明状态栏下面铺一块与标题栏同色的背景.
 */
public class TitleBar {

	private final View statusBarView;

	public TitleBar(Activity activity) {
		// Each construction adds another strip to the decor view, so build one instance per
		// activity.
		ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
		statusBarView = new View(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.getStatusBarHeight(activity));
		params.gravity = Gravity.TOP;
		statusBarView.setLayoutParams(params);
		statusBarView.setVisibility(View.GONE);
		decorView.addView(statusBarView);
	}

	public void setStatusBarTintEnabled(boolean enabled) {
		statusBarView.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public void setStatusBarTintDrawable(Drawable drawable) {
		statusBarView.setBackground(drawable);
	}

	public void setBackgroundColor(int color) {
		statusBarView.setBackgroundColor(color);
	}

	/**
	 * 标题栏下的阴影
	 */
	public void setShadowVisible(boolean visible) {
		// Passing false sets the elevation back to zero, which removes the shadow.
		statusBarView.setElevation(visible ? DensityUtils.dip2px(statusBarView.getContext(), 2) : 0);
	}
}
