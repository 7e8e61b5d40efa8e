/*
 * A press-and-hold recording panel: pressing its one text button creates a timestamped AMR file in
 * the voice cache directory and starts a MediaRecorder on the microphone, and releasing or
 * cancelling stops it. startRecording and stopRecording share the recorder, file and start time,
 * and a null recorder means nothing is recording, so a failed start turns the later stop into a
 * no-op. The listener hears start and stop, and gets the file path and whole seconds for takes of
 * at least one second.
 */
package com.velnorel.privatization.widget;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnorel.privatization.utils.FileCache;
import com.velnorel.privatization.utils.LocaleStrings;

import java.io.File;

/**
 * 录音面板：按住按钮录音，松开结束，录好的文件路径与时长（秒）交给监听器
 */
public class VoiceToolLayout extends LinearLayout {

	/** 录音过程的回调 */
	public interface VoiceRecordingListener {
		void onRecordingStart();

		void onRecordingStop();

		/** 录好一段语音：文件路径、时长（秒） */
		default void onRecordingFinish(String fileName, String duration) {
			onRecordingComplete(fileName, duration);
		}

		/** 调用方沿用的另一个名字，同 onRecordingFinish */
		default void onRecordingComplete(String fileName, String duration) {
		}
	}

	private VoiceRecordingListener listener;
	private MediaRecorder recorder;
	private File voiceFile;
	/**
	 * Wall-clock millis when recording began; stopRecording derives the duration from it.
	 */
	private long startTime;

	public VoiceToolLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		TextView recordButton = new TextView(context);
		recordButton.setText(LocaleStrings.get("holdToTalk"));
		recordButton.setGravity(Gravity.CENTER);
		addView(recordButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		recordButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					startRecording();
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					stopRecording();
				}
				// Consuming every event keeps the later UP or CANCEL coming to this listener after
				// the DOWN.
				return true;
			}
		});
	}

	public void setOnRecordingListener(VoiceRecordingListener listener) {
		this.listener = listener;
	}

	private void startRecording() {
		// The millisecond timestamp gives each take its own file name.
		voiceFile = new File(FileCache.getDir("voice"), "voice_" + System.currentTimeMillis() + ".amr");
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(voiceFile.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			recorder.release();
			recorder = null;
			return;
		}
		startTime = System.currentTimeMillis();
		if (listener != null) {
			listener.onRecordingStart();
		}
	}

	private void stopRecording() {
		if (recorder == null) {
			return;
		}
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// 太短，没有录到内容
		}
		// Reached whether or not stop threw, so the recorder is freed in both cases.
		recorder.release();
		recorder = null;
		if (listener != null) {
			listener.onRecordingStop();
			// Integer division truncates: 1999 ms gives 1 second, while 900 ms gives 0, which
			// skips the finish callback and leaves the listener with only onRecordingStop.
			long seconds = (System.currentTimeMillis() - startTime) / 1000;
			if (seconds > 0) {
				listener.onRecordingFinish(voiceFile.getAbsolutePath(), String.valueOf(seconds));
			}
		}
	}
}
