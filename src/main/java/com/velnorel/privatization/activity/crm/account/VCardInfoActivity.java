/*
 * Shows, full screen, the image file named by the path extra, or an empty view when that extra is
 * missing.
 */
package com.velnorel.privatization.activity.crm.account;

import android.os.Bundle;
import android.widget.ImageView;

import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.utils.BitmapUtil;

/**
 * 显示拍下的名片图片（path）
 */
public class VCardInfoActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView imageView = new ImageView(this);
		setContentView(imageView);
		String path = getIntent().getStringExtra("path");
		if (path != null) {
			// The file is decoded through BitmapUtil.decodeSampledBitmap with the size arguments
			// 1024 and 780.
			imageView.setImageBitmap(BitmapUtil.decodeSampledBitmap(path, 1024, 780));
		}
	}
}
