// Plain stand-in for the JPush SDK's BasicPushNotificationBuilder (the look of a push
// notification), for the project's callers.
package cn.jpush.android.api;

import android.content.Context;

public class BasicPushNotificationBuilder {

	public int statusBarDrawable;
	public int notificationFlags;
	public int notificationDefaults;

	public BasicPushNotificationBuilder(Context context) {
	}
}
