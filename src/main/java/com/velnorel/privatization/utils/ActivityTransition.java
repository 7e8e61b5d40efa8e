/*
 * Plays slide animations around screen changes. Each enter-style alias calls enter and each
 * exit-style alias calls exit, so they behave alike. open, startWithTransition, startWithAnimation
 * and startActivity start a screen and then call enter.
 */
package com.velnorel.privatization.utils;

import android.app.Activity;
import android.content.Intent;

import com.velnorel.privatization.R;

/**
 * 界面切换动画：进入新界面时从右侧推入，返回时从左侧滑回.
 */
public class ActivityTransition {

	/**
	 * 进入新界面的动画（在startActivity之后调用）
	 */
	public static void enter(Activity activity) {
		if (activity != null) {
			// overridePendingTransition applies only to the transition just requested, so it has
			// to come right after startActivity.
			activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}

	public static void applyEnterAnimation(Activity activity) { enter(activity); }

	public static void applyEnterTransition(Activity activity) { enter(activity); }

	public static void playEnterAnimation(Activity activity) { enter(activity); }

	public static void forward(Activity activity) { enter(activity); }

	public static void startTransition(Activity activity) { enter(activity); }

	public static void playOpenAnimation(Activity activity) { enter(activity); }

	public static void openTransition(Activity activity) { enter(activity); }

	public static void applyTransition(Activity activity) { enter(activity); }

	public static void applyOpenTransition(Activity activity) { enter(activity); }

	public static void applyOpenAnimation(Activity activity) { enter(activity); }

	public static void enterTransition(Activity activity) { enter(activity); }

	/**
	 * 打开界面并播放进入动画
	 */
	public static void open(Activity activity, Class<?> target) {
		// Unlike enter, this method has no null check, so activity must not be null.
		activity.startActivity(new Intent(activity, target));
		enter(activity);
	}

	/**
	 * 以 intent（带参数）打开界面并播放进入动画
	 */
	public static void startWithTransition(Intent intent, Activity activity, Class<?> target) {
		// setClass replaces any target already set in the intent and keeps its extras.
		intent.setClass(activity, target);
		activity.startActivity(intent);
		enter(activity);
	}

	public static void startWithAnimation(Intent intent, Activity activity, Class<?> target) {
		startWithTransition(intent, activity, target);
	}

	/**
	 * 返回的动画（在finish之后调用）
	 */
	public static void exit(Activity activity) {
		if (activity != null) {
			// Uses the platform's built-in slide animations: the returning screen comes in from
			// the left and the closing one leaves to the right, mirroring enter.
			activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}
	}

	public static void applyExitTransition(Activity activity) { exit(activity); }

	public static void playExitAnimation(Activity activity) { exit(activity); }

	public static void applyExitAnimation(Activity activity) { exit(activity); }

	public static void applyCloseTransition(Activity activity) { exit(activity); }

	public static void finishAnimation(Activity activity) { exit(activity); }

	public static void finishTransition(Activity activity) { exit(activity); }

	public static void finishWithTransition(Activity activity) { exit(activity); }

	public static void applyBackTransition(Activity activity) { exit(activity); }

	public static void back(Activity activity) { exit(activity); }

	public static void exitTransition(Activity activity) { exit(activity); }

	public static void afterFinish(Activity activity) { exit(activity); }

	/** 打开 target（intent 已带好参数），带进入动画 */
	public static void startActivity(Intent intent, Activity activity, Class<?> target) {
		// Same steps as startWithTransition, with the same parameter order.
		intent.setClass(activity, target);
		activity.startActivity(intent);
		enter(activity);
	}
}
