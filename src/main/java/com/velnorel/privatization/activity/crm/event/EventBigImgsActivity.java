/*
 * Shows a vertical, scrollable column of full-width images, starting at the given index into the
 * passed photo list. For freshly taken local photos it puts an "original image" check box and a
 * "done" button on top, and hands the box's state back to the caller.
 */
package com.velnorel.privatization.activity.crm.event;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.utils.BitmapUtil;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.ImageLoader;
import com.velnorel.privatization.utils.LocaleStrings;

/**
 * 大图浏览：photoUrls 中的图片，从第 position 张起；state 为 newTake 时是刚拍的本地照片，
 * 可勾选原图，点“完成”以 1114 返回（isOriginal）
 */
public class EventBigImgsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] photoUrls = getIntent().getStringArrayExtra("photoUrls");
		int position = getIntent().getIntExtra("position", 0);
		ScrollView scrollView = new ScrollView(this);
		LinearLayout images = new LinearLayout(this);
		images.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(images);
		setContentView(scrollView);
		// Without a photo list the screen stays an empty scroll view and no buttons are added.
		if (photoUrls == null) {
			return;
		}
		final boolean newTake = "newTake".equals(getIntent().getStringExtra("state"));
		// The bar is added before any image, so it sits at the top of the column; result 1114 is
		// set only by this button.
		if (newTake) {
			LinearLayout bar = new LinearLayout(this);
			final CheckBox original = new CheckBox(this);
			original.setText(LocaleStrings.get("originalImage"));
			Button done = new Button(this);
			done.setText(LocaleStrings.get("btnComplete"));
			done.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(1114, new Intent().putExtra("isOriginal", original.isChecked()));
					finish();
				}
			});
			bar.addView(original);
			bar.addView(done);
			images.addView(bar);
		}
		// Photos before position are skipped, so a list of five with position 3 shows only the
		// last two; a position at or past the end shows none.
		for (int i = position; i < photoUrls.length; i++) {
			ImageView image = new ImageView(this);
			image.setAdjustViewBounds(true);
			images.addView(image);
			if (newTake) {
				// Local files are decoded directly with the bounds 480 and 800 passed to
				// BitmapUtil, while other entries go through ImageLoader.
				image.setImageBitmap(BitmapUtil.decodeBitmap(photoUrls[i], 480, 800));
				continue;
			}
			// Each entry is turned into a download URL, and the same default drawable is passed
			// for both of the loader's fallback images.
			ImageLoader.display(this, image, FileDownloader.buildDownloadUrl(photoUrls[i]), R.drawable.default_avatar,
					R.drawable.default_avatar);
		}
	}
}
