/*
 * Wraps one MediaRecorder that writes AMR-NB voice to a file and reports loudness. start and stop
 * must be called in pairs, and getAmplitude gives a reading only between them.
 */
package com.velnorel.privatization.utils;

import android.media.MediaRecorder;

import java.io.IOException;

/**
 * 录音并提供当前音量（用于录音时的声波显示）
 */
public class AmplitudeRecorder {

	private MediaRecorder recorder;

	public void start(String savePath) {
		// A second start while recording is ignored, which keeps the first file.
		if (recorder != null) {
			return;
		}
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(savePath);
			recorder.prepare();
			recorder.start();
		} catch (IOException | RuntimeException e) {
			LogUtils.error("AmplitudeRecorder", e.toString());
			// The recorder is released and cleared so a later start can try again and getAmplitude
			// returns 0.
			recorder.release();
			recorder = null;
		}
	}

	public void stop() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				LogUtils.error("AmplitudeRecorder", e.toString());
			}
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * 当前音量（0 ~ 32767），未录音时为0
	 */
	public double getAmplitude() {
		// getMaxAmplitude gives the peak since its previous call, so each poll reports the loudest
		// sample since the last poll.
		return recorder != null ? recorder.getMaxAmplitude() : 0;
	}
}
