package com.velnorel.privatization.activity.crm.event;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.ImageLoader;

/**
 * 大图浏览：photoUrls 中的图片，从第 position 张起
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
		if (photoUrls == null) {
			return;
		}
		for (int i = position; i < photoUrls.length; i++) {
			ImageView image = new ImageView(this);
			image.setAdjustViewBounds(true);
			images.addView(image);
			ImageLoader.display(this, image, FileDownloader.buildDownloadUrl(photoUrls[i]), R.drawable.default_avatar,
					R.drawable.default_avatar);
		}
	}
}
