/*
 * A service that, on each start command, reads the saved reminder settings and sets the sign-in
 * and sign-out alarms with AlarmManager. On API 26 and above it runs in the foreground with a
 * low-importance notification. The static helpers nextAlarmTime and scheduleDaily are shared with
 * AlarmReceiver, which uses them to set the next day's alarm after one fires.
 */
package com.velnorel.privatization.activity.crm.signin;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

/**
 * description：提醒服务
 * 
 */
public class AlarmService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Foreground notification id 3 is used in both onCreate and onStartCommand. Below API 26
		// the service runs without one.
		if (Build.VERSION.SDK_INT >= 26) {
			startForeground(3, buildForegroundNotification());
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (Build.VERSION.SDK_INT >= 26) {
			startForeground(3, buildForegroundNotification());
		}
		// Each start sets the alarms again. AlarmManager replaces an alarm whose PendingIntent
		// matches, so repeated starts do not stack alarms.
		scheduleAlarms();
		return super.onStartCommand(intent, flags, startId);
	}

	private Notification buildForegroundNotification() {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.createNotificationChannel(new NotificationChannel("alarm_service", "提醒服务", NotificationManager.IMPORTANCE_LOW));
		return new Notification.Builder(this, "alarm_service").setSmallIcon(getApplicationInfo().icon).build();
	}

	private void scheduleAlarms() {
		long time = System.currentTimeMillis();
		SharedPreferences sharedPreferences = getSharedPreferences("noteSwitchDate", Context.MODE_PRIVATE);
		if (sharedPreferences.getBoolean("isSave", false)) {
			if (sharedPreferences.getString("signInRemind", "").equals("true")) {
				long alarmTime = sharedPreferences.getLong("signInLongAlarmTime", 0);
				// A saved time already in the past is moved to its next daily occurrence, so the
				// alarm does not fire at once for a missed time.
				if (alarmTime < time) {
					alarmTime = nextAlarmTime(alarmTime);
				}
				scheduleSignIn(alarmTime);
			}
			if (sharedPreferences.getString("signOutRemind", "").equals("true")) {
				boolean isNeedSignOut = sharedPreferences.getBoolean("isNeedSignOut", true);
				if (sharedPreferences.getString("signOutType", "").equals("pointTime")) {
					long alarmTime = sharedPreferences.getLong("signOutLongAlarmTime", 0);
					if (alarmTime < time) {
						alarmTime = nextAlarmTime(alarmTime);
					}
					scheduleSignOut(alarmTime, "pointTime");
				} else if (sharedPreferences.getString("signOutType", "").equals("laterTime")) {
					long signInTime = sharedPreferences.getLong("signInLongTime", 0);
					long alarmTime = sharedPreferences.getLong("signOutLongLaterTime", 0);
					scheduleSignOut((signInTime + alarmTime), "laterTime");
				}
			}
		}
	}

	/**
	 * Adds 86,400,000 ms (one day) until the time is not earlier than now; a time at or after now
	 * is returned unchanged. For example, a time 25 h in the past becomes 1 h in the past after
	 * one step, then 23 h ahead after a second.
	 */
	static long nextAlarmTime(long alarmTime) {
		long time = System.currentTimeMillis();
		while (alarmTime < time) {
			alarmTime += 1000 * 60 * 60 * 24;
		}
		return alarmTime;
	}

	private void scheduleSignIn(long alarmTime) {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(this, AlarmReceiver.class);
		i.setAction("ALARM_ACTION");
		// Both sign-in and sign-out use request code 0, but their intents target different
		// receiver classes, so they are separate PendingIntents that do not replace each other.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_IMMUTABLE);
		scheduleDaily(am, alarmTime, pendingIntent);
	}

	private void scheduleSignOut(long alarmTime, String signOutType) {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(this, SignOutAlarmReceiver.class);
		i.setAction("ALARM_ACTION");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_IMMUTABLE);
		if (signOutType.equals("pointTime")) {
			scheduleDaily(am, alarmTime, pendingIntent);
		} else if (signOutType.equals("laterTime")) {
			// A one-shot alarm; the "laterTime" reminder does not repeat daily.
			am.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
		}
	}

	static void scheduleDaily(AlarmManager am, long alarmTime, PendingIntent pendingIntent) {
		// 86,400,000 ms fits in an int, so the product does not overflow. It is used only by
		// setRepeating below API 19.
		int interval = 1000 * 60 * 60 * 24;
		// From API 19 a repeating alarm may come hours late, so setWindow sets one alarm within a
		// minute of the time, and the receiver sets the next day's when it goes off.
		if (Build.VERSION.SDK_INT >= 19) {
			am.setWindow(AlarmManager.RTC_WAKEUP, alarmTime, 1000 * 60, pendingIntent);
		} else {
			am.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime, interval, pendingIntent);
		}
	}
}
