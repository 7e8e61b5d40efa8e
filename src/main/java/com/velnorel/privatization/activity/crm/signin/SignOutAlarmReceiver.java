/*
 * Runs when the check-out alarm goes off. It reads the reminder settings, books the next day's
 * alarm when a fixed time is set, and posts a notification that opens the check-out page.
 * buildNotification makes that notification, with vibration and sound taken from the settings
 * strings.
 */
package com.velnorel.privatization.activity.crm.signin;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.velnorel.privatization.R;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.StringUtils;

/**
 * description：签退提醒
 * 
 */
public class SignOutAlarmReceiver extends BroadcastReceiver {

	private static final String CHANNEL_ID = "signRemind";

	/**
	 * Stay "false" unless saved settings say otherwise.
	 */
	private String shakeRemind = "false";
	private String voiceRemind = "false";

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("noteSwitchDate", Context.MODE_PRIVATE);
		if (sharedPreferences.getBoolean("isSave", false)) {
			// Any stored value other than "true", including none, becomes "false".
			shakeRemind = "true".equals(sharedPreferences.getString("shakeRemind", "")) ? "true" : "false";
			voiceRemind = "true".equals(sharedPreferences.getString("voiceRemind", "")) ? "true" : "false";
			// the daily reminder is set one day at a time (AlarmService.scheduleDaily): this sets the next day's
			if ("true".equals(sharedPreferences.getString("signOutRemind", ""))
					&& "pointTime".equals(sharedPreferences.getString("signOutType", ""))) {
				// Rebooking reuses the received intent, so the next broadcast comes back to this
				// receiver; the saved time is read with 0 as the default.
				AlarmService.scheduleDaily((AlarmManager) context.getSystemService(Context.ALARM_SERVICE),
						AlarmService.nextAlarmTime(sharedPreferences.getLong("signOutLongAlarmTime", 0)),
						PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
			}
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent signIntent = new Intent(context, SignFragmentSignInActivity.class);
		signIntent.putExtra("signType", "signOut");
		// The request code and the notification id are both 101, so a new reminder replaces one
		// still showing rather than adding a second.
		PendingIntent pi = PendingIntent.getActivity(context, 101, signIntent, PendingIntent.FLAG_IMMUTABLE);
		String contentTitle = LocaleStrings.getString("checkOutReminderAfterWork");
		String contentText = LocaleStrings.getString("aHappyDayEnd");
		// Falls back to the app's bundled strings when the localized table gives nothing.
		if (StringUtils.isEmpty(contentTitle)) {
			contentTitle = context.getResources().getString(R.string.checkOutReminderAfterWork);
		}
		if (StringUtils.isEmpty(contentText)) {
			contentText = context.getResources().getString(R.string.aHappyDayEnd);
		}
		nm.notify(101, buildNotification(context, nm, pi, contentTitle, contentText, shakeRemind, voiceRemind));
	}

	/**
	 * 签到、签退提醒共用的通知：震动、声音按设置（"true"/"false"）加上
	 */
	public static Notification buildNotification(Context context, NotificationManager nm, PendingIntent pi,
			String contentTitle, String contentText, String shakeRemind, String voiceRemind) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			// The channel is created only once and later calls reuse it, so its name is the title
			// of the notification that first created it.
			if (nm.getNotificationChannel(CHANNEL_ID) == null) {
				nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, contentTitle,
						NotificationManager.IMPORTANCE_HIGH));
			}
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// Lights are always on; for example, shake "true" and voice "false" give DEFAULT_LIGHTS |
		// DEFAULT_VIBRATE.
		int defaults = Notification.DEFAULT_LIGHTS;
		if ("true".equals(shakeRemind)) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		if ("true".equals(voiceRemind)) {
			defaults |= Notification.DEFAULT_SOUND;
		}
		// Auto-cancel removes the notification once it is tapped.
		builder.setSmallIcon(android.R.drawable.ic_popup_reminder).setContentTitle(contentTitle)
				.setContentText(contentText).setContentIntent(pi).setAutoCancel(true).setDefaults(defaults)
				.setWhen(System.currentTimeMillis());
		return builder.build();
	}
}
