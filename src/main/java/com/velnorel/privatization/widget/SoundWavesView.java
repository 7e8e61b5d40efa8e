/*
 * Draws seven centred vertical bars whose heights follow the last amplitude given to setAmplitude;
 * each call clamps the value and asks for a redraw.
 */
package com.velnorel.privatization.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 录音时随音量起伏的声波条
 */
public class SoundWavesView extends View {

	private static final int BAR_COUNT = 7;
	/**
	 * Largest signed 16-bit value; amplitudes are clamped to 0..this and scaled to 0..1 when
	 * drawn.
	 */
	private static final int MAX_AMPLITUDE = 32767;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int amplitude;

	public SoundWavesView(Context context) {
		super(context);
		paint.setColor(Color.parseColor("#3F9BF0"));
	}

	public SoundWavesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.parseColor("#3F9BF0"));
	}

	public void setAmplitude(int amplitude) {
		this.amplitude = Math.max(0, Math.min(MAX_AMPLITUDE, amplitude));
		invalidate();
	}

	public int getAmplitude() {
		return amplitude;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		// The width holds BAR_COUNT bars and as many gaps, so each bar is w/14; a 280 px view
		// gives 20 px bars.
		float barWidth = w / (BAR_COUNT * 2f);
		float level = amplitude / (float) MAX_AMPLITUDE;
		for (int i = 0; i < BAR_COUNT; i++) {
			// 中间的条最高，两边依次降低
			float shape = 1f - Math.abs(i - BAR_COUNT / 2) / (float) BAR_COUNT;
			// A 2 px floor keeps every bar visible at zero amplitude.
			float barHeight = Math.max(2f, h * level * shape);
			// Each bar starts half a bar into its slot, centring the row: with 20 px bars, bar 0
			// starts at 10 and bar 1 at 50.
			float left = barWidth * (2 * i + 0.5f);
			canvas.drawRect(left, (h - barHeight) / 2, left + barWidth, (h + barHeight) / 2, paint);
		}
	}
}
