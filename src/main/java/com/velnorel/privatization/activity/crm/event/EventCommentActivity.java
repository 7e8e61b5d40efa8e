/*
 * Lets the user write a comment on an activity whose id arrives in the "activityId" intent extra,
 * and posts it to the server. onCreate binds the views and reads the id, then registers the send
 * listener. On send, the trimmed text and the id go as JSON to mobileApp/createRelatedActivity. On
 * success the screen closes with result code 1005.
 */
package com.velnorel.privatization.activity.crm.event;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;

import java.util.HashMap;
import java.util.Map;

public class EventCommentActivity extends BaseActivity {
	private EditText contentInput;
	private Button sendButton;
	private String commentText;
	private String activityId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_comment_activity);
		// initPermissionLabels must run before clearActivityRef, because clearActivityRef
		// dereferences sendButton and would throw NullPointerException if the views were not yet
		// bound.
		initPermissionLabels();
		clearActivityRef();
	}

	private void clearActivityRef() {
		sendButton.setOnClickListener(this);

	}

	private void initPermissionLabels() {
		contentInput = (EditText) findViewById(R.id.event_comment_content_et);
		sendButton = (Button) findViewById(R.id.event_comment_send);
		Intent intent = getIntent();
		// A missing extra leaves this null, and it is then sent as the objectId value.
		activityId = intent.getStringExtra("activityId");
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {

		case R.id.event_comment_send:
			commentText = contentInput.getText().toString().trim();

			// Empty input shows a toast and closes without calling setResult, so the caller gets
			// the default canceled result instead of 1005.
			if ("".equals(commentText) || null == commentText) {

				ToastUtils.showToast(this, LocaleStrings.getString("contentCannotEmpty"));

				finish();
				ActivityTransition.applyExitTransition(this);

				break;
			}

			RequestParams rp = new RequestParams();

			// The request carries two fields: entityName "Comment", and entityData holding a JSON
			// object such as {"content":"ok","objectId":"42"}.
			rp.add("entityName", "Comment");

			Map<String, String> data = new HashMap<String, String>();
			data.put("content", commentText);
			data.put("objectId", activityId);
			rp.add("entityData", JsonUtils.toJson(data));

			HttpUtils.sendRequest("mobileApp/createRelatedActivity", rp,
					new JsonResponseHandler() {
						@Override
						public void onSuccess(String result) {

							// onSuccess is the only callback overridden here, so the screen closes
							// only after a successful response. The caller receives result code
							// 1005 with systemType 3 and the same activity id.
							Intent i = new Intent();
							i.putExtra("systemType", 3);
							i.putExtra("activityId",activityId);
							setResult(1005, i);

							finish();
							ActivityTransition.applyExitTransition(EventCommentActivity.this);

						}
					});

			break;
		}
	}

}
