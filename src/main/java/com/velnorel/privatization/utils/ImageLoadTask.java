/*
 * A Handler on the main looper, so messages sent from the player's thread change the view safely.
 * Each message's what value sets the icon's alpha: 0, 1 and 2 select 0.4, 0.7 and 1.0, and any
 * other value (such as 3) restores full opacity.
 */
package com.velnorel.privatization.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

/**
 * 语音播放时语音图标的动画：VoicePlayer在播放中每500毫秒发来帧号0、1、2，播放结束或停止时发来3
 */
public class ImageLoadTask extends Handler {

	/** 三帧的透明度，停止时恢复不透明 */
	private static final float[] FRAME_ALPHA = { 0.4f, 0.7f, 1.0f };

	private final ImageView imageView;

	public ImageLoadTask(ImageView imageView) {
		super(Looper.getMainLooper());
		this.imageView = imageView;
	}

	public ImageView getImageView() {
		return imageView;
	}

	@Override
	public void handleMessage(Message msg) {
		if (imageView == null) {
			return;
		}
		// The range check also covers negative or unexpected codes, which fall through to full
		// opacity instead of indexing outside the array.
		if (msg.what >= 0 && msg.what < FRAME_ALPHA.length) {
			imageView.setAlpha(FRAME_ALPHA[msg.what]);
		} else {
			imageView.setAlpha(1.0f);
		}
	}
}
