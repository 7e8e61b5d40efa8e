/*
 * Builds a filled circle drawable of a given colour, with its size given in dp.
 */
package com.velnorel.privatization.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Material图标：按名称取图标（以给定颜色、大小的圆形色块表示）.
 */
public class MaterialIcon {

	/**
	 * @param iconName 图标名，如 ic_settings
	 * @param color 颜色
	 * @param size 边长（dp）
	 */
	public static Drawable getDrawable(Context context, String iconName, int color, int size) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.OVAL);
		drawable.setColor(color);
		// Converts dp to pixels with the screen density and truncates the result: size 24 at
		// density 2.0 gives 48 px, and at density 1.5 gives 36 px.
		int px = (int) (size * context.getResources().getDisplayMetrics().density);
		drawable.setSize(px, px);
		return drawable;
	}
}
