package com.velnorel.privatization.activity.crm.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 分配/共享时选择同事：列出公司的用户，选中一位后把其id（ids）返回给调用者
 */
public class AssignAndShareInitDataActivity extends BaseActivity {

	private List<Map<String, String>> users = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ListView listView = new ListView(this);
		setContentView(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("ids", users.get(position).get("userId"));
				data.putExtra("hasSendMessage", false);
				data.putExtra("relationShareEntities", "");
				data.putExtra("relationAssignEntities", "");
				setResult(RESULT_OK, data);
				finish();
			}
		});
		RequestParams params = new RequestParams();
		params.put("entityName", "SystemUser");
		params.put("fieldNames", "userId@@@userName");
		params.put("criteria", "(1=1) order by userName asc");
		params.put("firstResult", "0");
		params.put("maxResults", "100");
		HttpUtils.post("mobileApp/queryListView", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String content) {
				if (JsonUtils.isError(content)) {
					ToastUtils.showToast(AssignAndShareInitDataActivity.this, JsonUtils.getErrorMessage(content));
					return;
				}
				DynamicListViewJsonEntity entity = JsonUtils.parseDynamicList(content);
				users = entity.getData();
				List<String> names = new ArrayList<String>();
				for (Map<String, String> user : users) {
					names.add(user.get("userName"));
				}
				listView.setAdapter(new ArrayAdapter<String>(AssignAndShareInitDataActivity.this,
						android.R.layout.simple_list_item_1, names));
			}
		});
	}
}
