/*
 * Answers the broadcast whose action is "repeating" by posting to mobileApp/noop with no
 * parameters; broadcasts with any other action are ignored.
 */
package com.velnorel.privatization.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;

public class PullReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("repeating")) {
			HttpUtils.post("mobileApp/noop", null, new JsonResponseHandler() {
				@Override
				public void onSuccess(String content) {
					// A successful reply body is logged under the "receiver" tag.
					LogUtils.d("receiver", content);
					if (JsonUtils.isJson(content))
						;
				}
			});
		}

	}
}
