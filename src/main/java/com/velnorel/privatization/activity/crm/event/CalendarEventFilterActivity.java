/*
 * Offers an all-activities entry plus the event types from getEventNavMenu, and returns the tapped
 * choice as a criteria string in filterData. The list is set only after the menu reply arrives. It
 * always starts with the all row, even when the reply is not JSON or is an error.
 */
package com.velnorel.privatization.activity.crm.event;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.model.CreateEventItemInfo;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LocaleStrings;

import java.util.ArrayList;
import java.util.List;

/**
 * 日历的过滤：我的全部活动，或某一类活动（getEventNavMenu 的类型）；以 RESULT_OK 返回条件 filterData
 */
public class CalendarEventFilterActivity extends BaseActivity {

	/**
	 * Stays empty when the menu reply fails, leaving only position 0 to tap.
	 */
	private List<CreateEventItemInfo> types = new ArrayList<CreateEventItemInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ListView listView = new ListView(this);
		setContentView(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String owner = String.format(" and (owningUser='%s') ", WiseApplication.getUserId());
				// Both choices end with a clause limiting results to the current user. Position 0
				// excludes type codes 3, 5 and 6; position n uses the menu URL of types entry n-1.
				// For example, position 2 whose entry has menu URL 7 gives (systemTypeCode = 7)
				// and (owningUser='u') for user id u.
				String filter = position == 0 ? "(systemTypeCode {not in (3,5,6)})" + owner
						: "(systemTypeCode = " + types.get(position - 1).getMenuURL() + ")" + owner;
				Intent data = new Intent();
				data.putExtra("filterData", filter);
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		});
		HttpUtils.post("mobileApp/getEventNavMenu", null, new JsonResponseHandler() {
			@Override
			public void onSuccess(String response) {
				List<String> labels = new ArrayList<String>();
				labels.add(LocaleStrings.get("all"));
				if (JsonUtils.isJson(response) && !JsonUtils.isError(response)) {
					types = JsonUtils.fromJson(response, new TypeToken<List<CreateEventItemInfo>>() {
					});
					for (CreateEventItemInfo type : types) {
						labels.add(type.getMenuLabel());
					}
				}
				listView.setAdapter(new ArrayAdapter<String>(CalendarEventFilterActivity.this,
						android.R.layout.simple_list_item_1, labels));
			}
		});
	}
}
