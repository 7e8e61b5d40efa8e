/*
 * One voice clip row of play icon, duration text and a delete label that init creates hidden. The
 * URL is only stored for callers, and getIconImg hands out the icon view itself.
 */
package com.velnorel.privatization.widget.multimedia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 一段语音：播放图标与时长，点击时由调用方按语音地址播放；可带删除按钮
 */
public class VoiceView extends LinearLayout {

	private String voiceUrl;
	private ImageView iconImg;
	private TextView durationView;
	private TextView deleteView;

	public VoiceView(Context context) {
		super(context);
		init(context);
	}

	public VoiceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		iconImg = new ImageView(context);
		iconImg.setImageResource(android.R.drawable.ic_media_play);
		durationView = new TextView(context);
		deleteView = new TextView(context);
		deleteView.setText("\u00d7");
		deleteView.setVisibility(View.GONE);
		addView(iconImg);
		addView(durationView);
		addView(deleteView);
	}

	public String getVoiceUrl() {
		return voiceUrl;
	}

	public void setVoiceUrl(String voiceUrl) {
		this.voiceUrl = voiceUrl;
	}

	/** 时长（秒） */
	public void setVoiceDuration(String duration) {
		// The string is shown as given with an inch mark after it, so 12 shows as 12" and null
		// shows as null".
		durationView.setText(duration + "\"");
	}

	/** 播放时做动画的图标 */
	public ImageView getIconImg() {
		return iconImg;
	}

	/** 显示删除按钮，点击时交给 listener */
	public void setDeleteOnClickListener(View.OnClickListener listener) {
		// Reveals the label created hidden in init and routes its taps to the listener.
		deleteView.setVisibility(View.VISIBLE);
		deleteView.setOnClickListener(listener);
	}
}
