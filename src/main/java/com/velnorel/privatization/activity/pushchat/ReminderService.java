/*
 * Bound and started service that schedules local reminders for the user's to-do events. Each start
 * does three things: on API 26+ it moves the service to the foreground, it calls refreshReminders,
 * and it arms a 15-minute repeating broadcast to PullReceiver. refreshReminders fetches the
 * events, clears the main-thread handler and posts one delayed runnable for each event whose
 * reminder time is still ahead. Pending reminders live only in that handler, so they are lost when
 * the service is destroyed.
 */
package com.velnorel.privatization.activity.pushchat;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.velnorel.privatization.activity.crm.event.EventViewGraphActivity;
import com.velnorel.privatization.broadcast.PullReceiver;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.utils.DateUtils;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.LogUtils;

import java.util.Date;
import java.util.Map;

/**
 * 活动提醒服务：取回当前用户待办活动（mobileApp/queryToDoEvent），
 * 在每条活动开始前 reminderMinutes 分钟发出通知。新建或修改活动后由页面调用 refreshReminders 重新安排。
 */
public class ReminderService extends Service {

	private static final String CHANNEL_ID = "eventReminder";

	/**
	 * Returned by onBind so a bound page can reach this instance and call refreshReminders
	 * directly.
	 */
	private final IBinder binder = new ReminderBinder();
	/**
	 * The only scheduler for reminders; clearing it with a null token drops every pending one at
	 * once.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public class ReminderBinder extends Binder {
		public ReminderService getService() {
			return ReminderService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (Build.VERSION.SDK_INT >= 26) {
			// The foreground notification carries only the localized title and no click action,
			// since its PendingIntent is null.
			startForeground(4, buildNotification(LocaleStrings.get("eventReminder"), "", null));
		}
		refreshReminders();
		// The session's keep-alive: PullReceiver answers each "repeating" broadcast.
		Intent keepAlive = new Intent(this, PullReceiver.class).setAction("repeating");
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES,
				PendingIntent.getBroadcast(this, 0, keepAlive, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		// START_STICKY lets the system recreate the service after it is killed; this method then
		// runs again and reschedules the reminders.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Removes all pending reminders so that none fires after the service is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/** 重新取待办活动并安排提醒，之前安排的提醒作废 */
	public void refreshReminders() {
		HttpUtils.post("mobileApp/queryToDoEvent", null, new JsonResponseHandler() {
			@Override
			public void onSuccess(String content) {
				// On a non-JSON or error response the earlier schedule stays in place; only a good
				// response replaces it.
				if (!JsonUtils.isJson(content) || JsonUtils.isError(content)) {
					LogUtils.d("ReminderService", content);
					return;
				}
				// Clearing before scheduling keeps repeated refreshes from posting the same
				// reminder twice.
				handler.removeCallbacksAndMessages(null);
				DynamicListViewJsonEntity entity = JsonUtils.parseDynamicList(content);
				long now = System.currentTimeMillis();
				for (final Map<String, String> event : entity.getData()) {
					Date begin = DateUtils.parseDateTime(event.get("beginTime"));
					String minutes = event.get("reminderMinutes");
					if (begin == null || minutes == null || "".equals(minutes)) {
						continue;
					}
					// Example: beginTime 10:00 with reminderMinutes 15 gives 09:45. A non-numeric
					// minutes value makes parseLong throw. Times already past are skipped, not
					// fired late.
					long remindAt = begin.getTime() - Long.parseLong(minutes) * 60 * 1000;
					if (remindAt >= now) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								notifyEvent(event);
							}
						}, remindAt - now);
					}
				}
			}
		});
	}

	private void notifyEvent(Map<String, String> event) {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(this, EventViewGraphActivity.class);
		intent.putExtra("activityId", event.get("activityId"));
		intent.putExtra("eventMsgParam", "eventCheckParam");
		String code = event.get("systemTypeCode");
		if (code != null && !"".equals(code)) {
			intent.putExtra("systemType", Integer.parseInt(code));
		}
		// The hash of the activity id serves as both request code and notification id. Each event
		// therefore gets its own PendingIntent, and a repeat for the same event replaces its
		// earlier notification.
		PendingIntent pi = PendingIntent.getActivity(this, event.get("activityId").hashCode(), intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		nm.notify(event.get("activityId").hashCode(), buildNotification(event.get("content"), event.get("beginTime"), pi));
	}

	private Notification buildNotification(String title, String text, PendingIntent pi) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The channel is created on first use only; its id doubles as its visible name.
			if (nm.getNotificationChannel(CHANNEL_ID) == null) {
				nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID,
						NotificationManager.IMPORTANCE_DEFAULT));
			}
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(android.R.drawable.ic_popup_reminder).setContentTitle(title).setContentText(text)
				.setAutoCancel(true);
		if (pi != null) {
			builder.setContentIntent(pi);
		}
		return builder.build();
	}
}
