/*
 * Handles the daily sign-in alarm by posting a reminder notification. Before posting, it reads the
 * vibrate and sound switches from the "noteSwitchDate" preferences. If the sign-in reminder is on,
 * it also sets the next alarm through AlarmService's static helpers.
 * SignOutAlarmReceiver.buildNotification builds the notification, and tapping it opens the sign-in
 * screen.
 */
package com.velnorel.privatization.activity.crm.signin;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.velnorel.privatization.R;
import com.velnorel.privatization.utils.StringUtils;
import com.velnorel.privatization.utils.LocaleStrings;

/**
 * description：签到提醒
 * 
 */
public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Kept as the strings "true" or "false" because buildNotification takes them in that form.
     * Both stay "false" when no settings have been saved.
     */
    private String shakeRemind = "false";
    private String voiceRemind = "false";

    /**
     * Fires when the sign-in alarm goes off: reads the vibrate and sound switches, sets the next
     * day's alarm, then posts the reminder.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("noteSwitchDate", Context.MODE_PRIVATE);
        // When "isSave" is false, nothing is read and nothing is rescheduled, but the notification
        // is still posted.
        if (sharedPreferences.getBoolean("isSave", false)) {
            if (sharedPreferences.getString("shakeRemind", "").equals("true")) {
                shakeRemind = "true";
            } else {
                shakeRemind = "false";
            }
            if (sharedPreferences.getString("voiceRemind", "").equals("true")) {
                voiceRemind = "true";
            } else {
                voiceRemind = "false";
            }
            // the daily reminder is set one day at a time (AlarmService.scheduleDaily): this sets the next day's
            if (sharedPreferences.getString("signInRemind", "").equals("true")) {
                // nextAlarmTime moves the stored time forward in whole days until it is no longer
                // in the past. For example, a stored 08:00 handled at 08:00:30 becomes 08:00 the
                // next day. The PendingIntent uses request code 0 and the received intent, which
                // carries the component and action set in AlarmService.scheduleSignIn, so it
                // matches the alarm that method created.
                AlarmService.scheduleDaily((AlarmManager) context.getSystemService(Context.ALARM_SERVICE),
                        AlarmService.nextAlarmTime(sharedPreferences.getLong("signInLongAlarmTime", 0)),
                        PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
            }
        }
        showNotification(context);
    }

    private void showNotification(final Context context) {

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, SignFragmentSignInActivity.class);
        intent.putExtra("signType", "signIn");
        // Request code 100. Tapping the notification opens SignFragmentSignInActivity with
        // signType "signIn".
        PendingIntent pi = PendingIntent.getActivity(context, 100, intent, PendingIntent.FLAG_IMMUTABLE);
        String contentTitle = LocaleStrings.getString("checkInReminderAtWork");
        String contentText = LocaleStrings.getString("aHappyDayStart");
        Notification noti = null;
        // Falls back to the bundled resource string when LocaleStrings returns no text.
        if (StringUtils.isEmpty(contentTitle)) {
            contentTitle = context.getResources().getString(R.string.checkInReminderAtWork);
        }
        if (StringUtils.isEmpty(contentText)) {
            contentText = context.getResources().getString(R.string.aHappyDayStart);
        }
        noti = SignOutAlarmReceiver.buildNotification(context, nm, pi, contentTitle, contentText, shakeRemind,
                voiceRemind);

        // Fixed id 100, so a new reminder replaces one that is still shown.
        nm.notify(100, noti);
    }

}
