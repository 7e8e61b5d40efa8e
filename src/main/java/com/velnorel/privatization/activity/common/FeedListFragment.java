/*
 * Lists feed entries, using the shared event list screen restricted to records with systemTypeCode
 * 6. When the activity is created, it asks the server which of five feed privileges the user holds
 * and stores them as flags. The add button uses the create flag to decide between a popup of feed
 * types, which opens NewFreshActivity for the chosen type, and a no-privilege toast. The search
 * button opens EventSearchActivity with the same criteria so results stay within feeds.
 */
package com.velnorel.privatization.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.crm.dynamic.NewFreshActivity;
import com.velnorel.privatization.activity.crm.event.EventSearchActivity;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.model.privilege.Privileges;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.widget.morewindow.MoreWindowItem;
import com.velnorel.privatization.widget.quickaction.QuickActionPopup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FeedListFragment extends EventListInformationFragment {

	/**
	 * Set in onAttach and used as the context for toasts.
	 */
	private MainWorkActivity mainActivity;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Called before super.onActivityCreated, so the entity name is already set when the base
		// implementation runs.
		setEntityName("Feed");

		super.onActivityCreated(savedInstanceState);
		initFilterPopup();
	}

	/**
	 * All five flags start false and change only when the privilege reply arrives, so until then
	 * the add button shows the no-privilege toast.
	 */
	private boolean canCreateFeed;
	private boolean canReadFeed;
	private boolean canWriteFeed;
	private boolean canDeleteFeed;
	private boolean canShareFeed;

	private void initFilterPopup() {
		List<Integer> list = new ArrayList<Integer>();
		list.add(Privileges.CREATE_FEED.getCode());
		list.add(Privileges.READ_FEED.getCode());
		list.add(Privileges.WRITE_FEED.getCode());
		list.add(Privileges.DELETE_FEED.getCode());
		list.add(Privileges.SHARE_FEED.getCode());

		RequestParams params = new RequestParams();
		// The privilege codes are sent as one JSON array string under "pCodeList".
		params.put("pCodeList", JsonUtils.toJson(list));

		HttpUtils.post("mobileApp/checkPrivileges", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {
						LogUtils.debug("AsyncHttpClient", response);
						if (JsonUtils.isError(response)) {
							ToastUtils.showToast(mainActivity,
									JsonUtils.getErrorMessage(response, ""));
						} else {
							// The reply is read as a map from integer code to boolean; the five
							// flags are taken from the literal keys 401 to 405, in create, read,
							// write, delete, share order.
							Map<Integer, Boolean> map = JsonUtils.parseJson(
									response,
									new TypeToken<Map<Integer, Boolean>>() {
									});
							canCreateFeed = map.get(401);
							canReadFeed = map.get(402);
							canWriteFeed = map.get(403);
							canDeleteFeed = map.get(404);
							canShareFeed = map.get(405);
						}
					}

				});
	}

	@Override
	protected void initCustomView(View contentView, LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		LinearLayout finishedLayout = (LinearLayout) contentView
				.findViewById(R.id.event_list_information_finished_status_layout);
		// The finished-status filter and the footer are hidden because this screen does not use
		// them.
		finishedLayout.setVisibility(View.GONE);
		LinearLayout footer = (LinearLayout) contentView
				.findViewById(R.id.event_list_information_footer);
		View footerSplit = contentView
				.findViewById(R.id.event_list_information_footer_split);
		footer.setVisibility(View.GONE);
		footerSplit.setVisibility(View.GONE);

		XListView listView = (XListView) contentView
				.findViewById(R.id.event_list_information_lv);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) listView
				.getLayoutParams();
		// With the footer gone, the bottom margin is set to zero so the list reaches the bottom
		// edge.
		params.bottomMargin = 0;
		listView.setLayoutParams(params);

		showTitle(LocaleStrings.getLocaleStrings("all", "activityTypeTrends"));

		// The check layout is made invisible but still keeps its space in the layout.
		checkLayout.setVisibility(View.INVISIBLE);
		// The same criteria string is passed to the search screen below, so the list and search
		// cover the same records.
		setSearchCriteria(" (systemTypeCode=6) ");
	}

	@Override
	protected void initExtraControls() {
		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (canCreateFeed) {
					ArrayList<MoreWindowItem> moreItems = new ArrayList<MoreWindowItem>();
					// Each item's second argument is a numeric string from "0" to "6"; four items
					// share one icon value.
					moreItems.add(new MoreWindowItem(false, "0",
							LocaleStrings.getLocaleString("freshTypeShare"),
							"E0AF"));
					moreItems.add(new MoreWindowItem(false, "1",
							LocaleStrings.getLocaleString("freshTypeAsk"),
							"E3B0"));
					moreItems.add(new MoreWindowItem(false, "2",
							LocaleStrings.getLocaleString("freshTypeVote"),
							"E01D"));
					moreItems.add(new MoreWindowItem(false, "3",
							LocaleStrings.getLocaleString("freshTypeNotice"),
							"E8D7"));
					moreItems.add(new MoreWindowItem(false, "4",
							LocaleStrings
									.getLocaleString("freshTypeWeekReport"),
							"E8D7"));
					moreItems.add(new MoreWindowItem(false, "5",
							LocaleStrings
									.getLocaleString("freshTypeMonthReport"),
							"E8D7"));
					moreItems.add(new MoreWindowItem(false, "6",
							LocaleStrings
									.getLocaleString("freshTypeDayReport"),
							"E8D7"));

					QuickActionPopup.show(getActivity(), v, moreItems,
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent(getActivity(),
											NewFreshActivity.class);
									// The clicked view's tag must be a String holding an integer,
									// or the cast or parseInt throws; the parsed number becomes
									// the "dynamic_type" extra.
									intent.putExtra("dynamic_type",
											Integer.parseInt((String) v.getTag()));
									startActivity(intent);
								}
							});
				} else {
					ToastUtils.showToast(mainActivity,
							LocaleStrings.getLocaleString("noPrivilegeOperation"));
				}
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.putExtra("searchTitleTV", LocaleStrings.getLocaleString("activityTypeTrends"));
				intent.putExtra("defaultCriteria", " (systemTypeCode=6) ");
				intent.putExtra("type", "feed");
				intent.setClass(getActivity(), EventSearchActivity.class);
				getActivity().startActivity(intent);
				// The slide-in animation is applied to the host activity right after it starts the
				// search screen.
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

			}
		});

	}

	@Override
	public void onAttach(Activity activity) {
		// The host must be a MainWorkActivity; any other activity makes this cast throw
		// ClassCastException.
		mainActivity = (MainWorkActivity) activity;
		WiseApplication.getInstance().addActivity(mainActivity);
		super.onAttach(activity);
	}

}
