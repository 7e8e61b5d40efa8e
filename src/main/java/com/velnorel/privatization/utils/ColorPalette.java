package com.velnorel.privatization.utils;

import com.velnorel.privatization.R;

/**
 * 自定义模块图标的配色（颜色资源），按模块取其中一种
 */
public class ColorPalette {

	/**
	 * Holds twelve color resource ids, not color values, so each must be resolved through
	 * resources. Any index must lie in 0..11, for example by taking a number modulo colors.length.
	 */
	public static final int[] colors = { R.color.palette_1, R.color.palette_2,
			R.color.palette_3, R.color.palette_4, R.color.palette_5,
			R.color.palette_6, R.color.palette_7, R.color.palette_8,
			R.color.palette_9, R.color.palette_10, R.color.palette_11,
			R.color.palette_12 };
}
