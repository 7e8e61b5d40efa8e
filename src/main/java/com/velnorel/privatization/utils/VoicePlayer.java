/*
 * Plays one voice clip at a time through a single MediaPlayer and records audio with a live
 * amplitude display. shouldStartPlay decides whether a tap toggles the current clip off or
 * switches clips; the player is then reset, prepared asynchronously and started, while a Timer
 * sends frame numbers 0 to 2 every 500 ms, and 3 when playback stops or completes, to the
 * callback. Recording polls an AmplitudeRecorder every 300 ms into the optional wave views.
 */
package com.velnorel.privatization.utils;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.velnorel.privatization.widget.SoundWavesView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 语音播放封装.
 * 
 */
public class VoicePlayer {

	private ImageView imageView = null;
	private Timer progressTimer;
	private MediaPlayer mediaPlayer;
	private String currentPath;
	private int animFrame = 1;
	private TimerTask playTimerTask;
	private ImageLoadTask playbackCallback;

	public VoicePlayer(ImageView imageView) {
		this.imageView = imageView;
	}

	/**
	 * 获取播放状态.
	 * 
	 * @return
	 */
	public boolean isPlaying() {
		if (mediaPlayer == null) {
			return false;
		} else {
			return mediaPlayer.isPlaying();
		}
	}

	/**
	 * 停止播放.
	 */
	public void stopPlaying() {
		// Acts only while actually playing; the stopped player is released and nulled, so the next
		// play creates a fresh one.
		if ((mediaPlayer != null) && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			if (playTimerTask != null) {
				playTimerTask.cancel();
			}
		}
	}

	/**
	 * 停止比较特别的情况下的播放.
	 * 
	 * @param targetView
	 */
	private void onPlaybackStopped(ImageView targetView) {
		stopPlaying();

		// Value 3 marks the end of playback, apart from animation frames 0 to 2.
		if (playbackCallback != null) {
			playbackCallback.sendEmptyMessage(3);
		}
	}

	/**
	 * 开始播放.
	 * 
	 * @param path
	 * @param playbackCallback
	 */
	public void play(String path, ImageLoadTask playbackCallback) {
		final ImageLoadTask callback = playbackCallback;
		// playbackCallback must be non-null, since its image view is read first.
		if (shouldStartPlay(path, callback.getImageView())) {
			currentPath = path;
			this.playbackCallback = callback;
			if (null == mediaPlayer) {
				mediaPlayer = new MediaPlayer();
			}

			try {
				// reset() returns a reused player to idle so setDataSource is accepted again.
				mediaPlayer.reset();
				mediaPlayer.setDataSource(path);
				mediaPlayer.prepareAsync();

				mediaPlayer
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								mediaPlayer.start();

								progressTimer = new Timer();
								playTimerTask = new TimerTask() {
									@Override
									public void run() {
										// Starting from 1, the frames sent run 2, 0, 1, 2 and so
										// on, from the Timer's own thread.
										animFrame = (animFrame + 1) % 3;

										Message message = new Message();
										message.what = animFrame;
										callback.sendMessage(message);
									}
								};
								progressTimer.schedule(playTimerTask, 0, 500); // delay, period
							}
						});
				mediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer arg0) {
								if ((mediaPlayer != null)
										&& mediaPlayer.isPlaying()) {
									mediaPlayer.stop();
								}
								// The player is released and dropped here, as in
								// stopPlaying. A later play() then creates a new MediaPlayer.
								arg0.release();
								mediaPlayer = null;
								if (playTimerTask != null) {
									playTimerTask.cancel();
								}
								Message message = new Message();
								message.what = 3;
								callback.sendMessage(message);
							}
						});

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 判断是否应该开始播放.
	 * 
	 * @param path
	 * @param target
	 * @return
	 */
	private boolean shouldStartPlay(String path, ImageView target) {
		// Same path while playing means a second tap: stop and return false. Same path while idle
		// replays it; a different path stops any current clip first.
		if ((path != null) && path.equals(currentPath)) { // it means you are
															// clicking the same
															// item
			if (isPlaying()) { // wants to stop playback
				onPlaybackStopped(target);
				return false;
			}
		} else {
			// another voice message is clicked
			if (isPlaying()) { // should stop last one before play this one
				onPlaybackStopped(target);
			}
		}

		/* start play new voice message */
		return true;
	}

	/* 录制语音相关 */

	private Handler handler = new Handler();
	private AmplitudeRecorder recorder = new AmplitudeRecorder();

	/**
	 * The handler is bound to the Looper of the thread that built this object, so amplitudeTask
	 * runs there every 300 ms until stopRecording removes it.
	 */
	public void startRecording(String savePath) {
		recorder.start(savePath);
		handler.postDelayed(amplitudeTask, 300);
	}

	public void stopRecording() {
		// Pending callbacks are removed before the recorder stops, so no queued poll reads it
		// afterwards.
		handler.removeCallbacks(amplitudeTask);
		handler.removeCallbacks(this.stopTask);
		recorder.stop();
	}

	private Runnable stopTask = new Runnable() {
		@Override
		public void run() {
			stopRecording();
		}
	};

	private Runnable amplitudeTask = new Runnable() {
		public void run() {
			double amp = recorder.getAmplitude();
			updateWaves(amp);
			handler.postDelayed(amplitudeTask, 300);
		}
	};

	private void updateWaves(double amp) {
		if (leftWaves != null) {
			// The amplitude is truncated to int; a wave view that was never set is skipped.
			leftWaves.setAmplitude((int) amp);
		}
		if (rightWaves != null) {
			rightWaves.setAmplitude((int) amp);
		}
	}

	private SoundWavesView leftWaves;
	private SoundWavesView rightWaves;

	public void setLeftWaves(SoundWavesView leftWaves) {
		this.leftWaves = leftWaves;
	}

	public void setRightWaves(SoundWavesView rightWaves) {
		this.rightWaves = rightWaves;
	}
}
