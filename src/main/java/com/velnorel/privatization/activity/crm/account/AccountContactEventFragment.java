/*
 * Shows a list of activity records (entity "Task") that it loads from mobileApp/queryListView, and
 * keeps the list's scroll position in SharedPreferences. createView inflates the layout and
 * requests the first page at offset 0. On success it builds a DynamicListViewAdapter whose row
 * listener fills each item through setFormattedDate, setActivityTypeLabel, loadAvatar and
 * bindMoreFields. Pull-to-refresh and load-more run refreshData and loadMoreData after a 2000 ms
 * delay on a shared Handler; both send the same request fields. Refresh replaces the rows and
 * load-more appends to them, so both expect adapter, entity and dataList to be set by a successful
 * first response.
 */
package com.velnorel.privatization.activity.crm.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.crm.event.EventViewGraphActivity;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.adapter.DynamicListViewAdapter;
import com.velnorel.privatization.adapter.OnGetViewListener;
import com.velnorel.privatization.adapter.SortLetterDrawer;
import com.velnorel.privatization.model.CustomizableHomeNumber;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.model.HomeEventNumber;
import com.velnorel.privatization.model.ListViewField;
import com.velnorel.privatization.utils.DateUtils;
import com.velnorel.privatization.utils.DateUtils2;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.ImageLoader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.view.FieldViewFactory;
import com.velnorel.privatization.widget.AtAndFaceTextView;
import com.velnorel.privatization.widget.BaseListFragment;
import com.velnorel.privatization.widget.RoundedImageView;
import com.ypy.eventbus.EventBus;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class AccountContactEventFragment extends BaseListFragment {

	/**
	 * These fields belong to each instance, so every instance of this fragment keeps its own list,
	 * adapter, entity and paging offset. createView and refreshData reset firstResult to 0.
	 */
	private View rootView;
	private XListView listView;
	private DynamicListViewAdapter adapter;
	private DynamicListViewJsonEntity entity;
	private List<Map<String, String>> dataList;
	private SharedPreferences preferences;
	private SharedPreferences.Editor preferencesEditor;
	/**
	 * entityName and pageSize are static, so every instance shares them. pageSize 500 is both the
	 * maxResults of each request and the threshold: a page with fewer rows means the server has no
	 * more.
	 */
	private static String entityName = "Task";
	/**
	 * Offset of the next request. createView and refreshData set it to 0, and loadMoreData raises
	 * it by pageSize.
	 */
	private int firstResult = 0;
	private static int pageSize = 500;

	/**
	 * A single static Handler, shared by all instances, posts the delayed refresh and load-more
	 * runnables.
	 */
	private static Handler handler = new Handler();
	/**
	 * Index of the first visible row. It is written to preferences under "firstPosition" when
	 * scrolling stops, and reapplied after the first response unless isFirstLoad() is true.
	 */
	private int firstPosition = 0;

	public AccountContactEventFragment() {
	}

	public AccountContactEventFragment(Context context, String moduleName,
			String moduleDescName) {
		super(context, moduleName, moduleDescName);
	}

	@Override
	public void onPullRefresh() {
		// refreshData runs only after 2000 ms; the refresh header stays visible until
		// finishLoading is called from the response handler.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshData();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		// The same 2000 ms delay applies to load-more; the footer stays in its loading state until
		// finishLoading.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadMoreData();
			}
		}, 2000);
	}

	@Override
	public View createView() {
		// The preferences file name is derived from the module name, so module "Account" uses file
		// "Account-firstPosition" and each module keeps its own saved position.
		preferences = getContext().getSharedPreferences(
				getModuleName() + "-firstPosition", Context.MODE_PRIVATE);
		preferencesEditor = preferences.edit();
		// 获取firstPosition的值,如果不是第一次进入则读取数据,否则赋值为0
		if (isFirstLoad()) {
			// On a first load the stored position is reset to 0, so a value saved earlier is not
			// restored later.
			preferencesEditor.putInt("firstPosition", 0);
			preferencesEditor.commit();
			firstPosition = 0;
		} else {
			firstPosition = preferences.getInt("firstPosition", 0);
		}
		rootView = (RelativeLayout) LayoutInflater.from(getContext()).inflate(
				R.layout.account_contact_event_list, null);
		listView = (XListView) rootView
				.findViewById(R.id.account_contact_content_lv);
		listView.setDividerHeight(0);
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);

		// The request fields here are the same ones refreshData and loadMoreData send; only
		// firstResult differs. fieldNames is one string with the names joined by "@@@".
		RequestParams params = new RequestParams();
		firstResult = 0;
		params.put("firstResult", firstResult);
		params.put("maxResults", pageSize);
		params.put("entityName", entityName);
		params.put("fieldNames",
				"content@@@reminderTime@@@owningUser@@@systemTypeCode@@@createdOn@@@finished@@@likeCount@@@commentCount@@@principalId");
		params.put("criteria", getCriteria());
		params.put("isShowField", "true");

		HttpUtils.request("mobileApp/queryListView", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						LogUtils.d("AsyncHttpClient", response);

						if (JsonUtils.isErrorResponse(response)) {
							ToastUtils.showToast(getContext(),
									JsonUtils.getErrorMessage(response, ""));

						} else {
							// The parsed entity is kept in a field because bindMoreFields reads
							// its showFieldList and fieldList for every row.
							entity = JsonUtils.parseListView(response);

							OnGetViewListener viewBindListener = new OnGetViewListener() {

								@Override
								public void onGetView(int position, View view,
										ViewGroup parent,
										final Map<String, String> data) {

									// 对listitem中的各个控件进行赋值.

									Button SystemTypeCodeBtn = (Button) view
											.findViewById(R.id.account_contact_list_event_SystemTypeCode);
									TextView time = (TextView) view
											.findViewById(R.id.account_contact_list_event_time);
									TextView date = (TextView) view
											.findViewById(R.id.account_contact_list_event_date);

									AtAndFaceTextView content = (AtAndFaceTextView) view
											.findViewById(R.id.account_contact_list_event_tvContent);
									content.setContent(data.get("content"),
											data.get("sharingAt"));

									// 获取图片URL,获取自头像
									RoundedImageView imageView = (RoundedImageView) view
											.findViewById(R.id.account_contact_list_event_img);

									String avatarImgUrl = data.get("myAvatar");
									loadAvatar(getContext(), avatarImgUrl, imageView);

									// Integer.parseInt throws NumberFormatException when the value
									// is null or not numeric, so each row needs numeric
									// systemTypeCode and finished values.
									final int systemTypeCode = Integer
											.parseInt(data.get("systemTypeCode"));

									final String createdOn = data
											.get("createdOn");

									final int finished = Integer
											.parseInt(data.get("finished"));

									RelativeLayout layout = (RelativeLayout) view
											.findViewById(R.id.account_contact_lay);

									layout.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											// A tap opens EventViewGraphActivity with the row's
											// activityId, the parsed type code under "systemType",
											// and the fixed value "eventCheckParam" under
											// "eventMsgParam".
											Intent intent = new Intent(
													getContext(),
													EventViewGraphActivity.class);
											intent.putExtra("activityId",
													data.get("activityId"));
											intent.putExtra("systemType",
													Integer.parseInt(data
															.get("systemTypeCode")));
											intent.putExtra("eventMsgParam",
													"eventCheckParam");
											getContext().startActivity(intent);
										}
									});

									setFormattedDate(date, createdOn);

									setActivityTypeLabel(SystemTypeCodeBtn,
											systemTypeCode);

									// The time comes from the text after the first space in
									// createdOn, cut to five characters; a time part of "14:30:00"
									// shows "14:30". A createdOn without a space throws
									// ArrayIndexOutOfBoundsException.
									time.setText(createdOn.split(" ")[1]
											.substring(0, 5));

									bindMoreFields(view, data);

								}
							};

							// A first page shorter than pageSize means there is nothing more to
							// load, so the load-more footer is switched off right away.
							if (entity.getData().size() < pageSize) {
								listView.setNoMoreData();
							}

							adapter = new DynamicListViewAdapter(getContext(),
									entity, // JSON数据解析成的Entity
									"account_contact_list_event_", // 模板中控件的前缀,比如：测试组件_员工姓名_删除按钮——前缀：测试组件_员工姓名
									R.layout.account_contact_event_list_item, // ListView的EveryItem布局文件
									"createdOn",
									"account_contact_list_event_date",
									viewBindListener);
							adapter.setSortLetterDrawer(new SortLetterDrawer());
							adapter.setSortLetterDisplayer((adapter).new DefaultSortLetterDisplayer());

							// dataList holds the list returned by entity.getData(), and
							// loadMoreData appends to that same list.
							dataList = entity.getData();

							listView.setAdapter(adapter);

							listView.setOnScrollListener(new XListView.XListViewScrollListener() {

								@Override
								public void onScrolling(View view) {

								}

								@Override
								public void onScrollStateChanged(
										AbsListView view, int scrollState) {
									switch (scrollState) {
									case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
										break;
									case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
										break;
									// The position is saved only when scrolling comes to rest;
									// commit() writes it synchronously, so the value is on disk
									// before the next createView reads it.
									case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
										// 获取点击列表的firstPosition
										firstPosition = listView
												.getFirstVisiblePosition();
										// 同步firstPosition
										preferencesEditor.putInt(
												"firstPosition", firstPosition);
										preferencesEditor.commit();
										break;
									default:
										break;
									}

								}

								@Override
								public void onScroll(AbsListView view,
										int firstVisibleItem,
										int visibleItemCount,
										int totalItemCount) {
								}
							});

							// The list jumps to the row saved in createView, with the row's top at
							// offset 0.
							if (!isFirstLoad()) {
								listView.setSelectionFromTop(
										firstPosition, 0);
							}

							// When the result is empty, the no-data tip layout is added to the
							// rootView already shown and load-more is disabled.
							if (dataList.size() == 0) {
								LayoutInflater.from(getContext())
										.inflate(R.layout.page_no_data_tips,
												(ViewGroup) rootView);
								TextView remind = (TextView) rootView
										.findViewById(R.id.page_no_data_remind);
								remind.setText(LocaleStrings.getString("forTheTimeBeingTheresNothingDear"));
								listView.setNoMoreData();
							}

							// The row counts are posted only after this initial load; refreshData
							// and loadMoreData post nothing.
							EventBus.getDefault().post(
									new HomeEventNumber(dataList.size(), 1));
							EventBus.getDefault().post(
									new CustomizableHomeNumber(dataList.size(),
											getModuleName()));

							// The content background is set only on the success path; an error
							// response leaves the root view's default background.
							rootView.setBackgroundResource(R.drawable.common_content_layout_bg);

						}
					}
				});

		return rootView;
	}

	/**
	 * 绑定更多字段的值
	 * 
	 * @param baseView
	 * @param dataEntryValue
	 */
	private void bindMoreFields(View baseView,
			final Map<String, String> dataEntryValue) {
		// For each name in showFieldList, in that order, the method scans fieldList for entries
		// with the same fieldName and adds a label/value view for each match whose value is
		// non-empty. If fieldList holds the same name twice, that field appears twice.
		LinearLayout moreFieldLayout = (LinearLayout) baseView
				.findViewById(R.id.account_contact_list_event_more_field_value_layout);
		List<String> showFieldList = entity.getShowFieldList();
		if (null != showFieldList && showFieldList.size() > 0) {
			moreFieldLayout.setVisibility(View.VISIBLE);
			// The layout is cleared first so that a view bound again does not keep the fields of
			// the row it showed before.
			moreFieldLayout.removeAllViews();
			List<ListViewField> lvFieldList = entity.getFieldList();

			for (String showFieldName : showFieldList) {

				for (ListViewField listViewField : lvFieldList) {

					if (showFieldName.equals(listViewField.getFieldName())) {

						@SuppressWarnings("unused")
						String fieldType = listViewField.getFieldType();

						String fieldLabel = listViewField.getDisplayLabel();
						// 获取对应字段的值
						String fieldValue = dataEntryValue.get(showFieldName);
						// "finished" is shown as localized text: "1" maps to the finished string,
						// and any other value, including null, maps to unfinished.
						if ("finished".equals(showFieldName)) {
							if ("1".equals(fieldValue)) {
								fieldValue = LocaleStrings.getString("finished");
							} else {
								fieldValue = LocaleStrings.getString("unfinished");
							}
						} else if ("systemTypeCode".equals(showFieldName)) {
							// For systemTypeCode the row's "systemTypeCode-label" entry is shown
							// instead of the raw code; if that entry is null or empty, the field
							// is skipped.
							fieldValue = dataEntryValue.get("systemTypeCode-label");
						}
						if (null != fieldValue && !"".equals(fieldValue)) {
							View fieldView = FieldViewFactory
									.createFieldView(getContext(), fieldLabel,
											fieldValue);
							moreFieldLayout.addView(fieldView);
						}
					}
				}
			}

		} else {
			moreFieldLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 根据时间显示逻辑显示格式化时间
	 * 
	 * @param date
	 * @param createdOn
	 */
	private static void setFormattedDate(TextView date, String createdOn) {
		// createdOn is read with fixed offsets, year at 0-4, month at 5-7 and day at 8-10, and the
		// part before "T" is compared with DateUtils.getToday(). The label is chosen in this
		// order: today, same year, one year back, two years back, otherwise the full date.
		String currentDate = DateUtils.getToday();
		if (createdOn.split("T")[0].equals(currentDate)) {
			// 今天 今天某点
			date.setText(LocaleStrings.getString("today"));
		} else if (createdOn.substring(0, 4).equals(currentDate.substring(0, 4))) {
			// 今年某日
			String dateStr = createdOn.substring(8, 10)
					+ "/"
					+ createdOn.substring(5, 7)
					+ LocaleStrings.getString("month");

			Spannable spanString = new SpannableString(dateStr);
			// The spans cover characters 0-3 (the two day digits and "/") at 30 px and 3-6 (the
			// month digits and one more character) at 24 px. This needs a month string at least
			// one character long, or setSpan throws IndexOutOfBoundsException.
			spanString.setSpan(new AbsoluteSizeSpan(30), 0, 3,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spanString.setSpan(new AbsoluteSizeSpan(24), 3, 6,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			date.setText(spanString);

		} else if (Integer.parseInt(createdOn.substring(0, 4)) == (Integer
				.parseInt(currentDate.substring(0, 4)) - 1)) {
			String dateStr = LocaleStrings.getString("lastYear")
					+ createdOn.substring(5, 7)
					+ LocaleStrings.getString("month")
					+ createdOn.substring(8,
							10) + LocaleStrings.getString("day_");
			setDateSpans(dateStr, date, false);

		} else if (Integer.parseInt(createdOn.substring(0, 4)) == (Integer
				.parseInt(currentDate.substring(0, 4)) - 2)) {

			String dateStr = LocaleStrings.getString("theYearBeforeLast")
					+ createdOn.substring(5, 7)
					+ LocaleStrings.getString("month")
					+ createdOn.substring(8,
							10) + LocaleStrings.getString("day_");
			setDateSpans(dateStr, date, false);

		} else {
			String dateStr = createdOn.substring(0, 4)
					+ LocaleStrings.getString("year") + " "
					+ createdOn.substring(5, 7)
					+ LocaleStrings.getString("month")
					+ createdOn.substring(8,
							10) + LocaleStrings.getString("day_");
			setDateSpans(dateStr, date, true);

		}
	}

	/**
	 * 设置活动类型
	 * 
	 * @param btn
	 * @param typeCode
	 */
	private static void setActivityTypeLabel(Button btn, int typeCode) {
		// Codes 1, 2, 4, 6, 7, 8 and 9 have labels; any other code leaves the button's existing
		// text unchanged.
		switch (typeCode) {
		case 1:
			btn.setText(LocaleStrings.getString("activityTypePhone"));
			break;
		case 2:
			btn.setText(LocaleStrings.getString("activityTypeVisit"));
			break;
		case 4:
			btn.setText(LocaleStrings.getString("activityTypeTask"));
			break;
		case 6:
			btn.setText(LocaleStrings.getString("freshNews"));
			break;
		case 7:
			btn.setText(LocaleStrings.getString("activityTypeOther"));
			break;
		case 8:
			btn.setText(LocaleStrings.getString("activityTypeOnlineCommunication"));
			break;
		case 9:
			btn.setText(LocaleStrings.getString("activityTypeEmail"));
			break;
		}
	}

	/**
	 * 设置格式化日期格式
	 * 
	 * @param dateStr
	 * @param date
	 * @param isFullDate
	 */

	private static void setDateSpans(String dateStr, TextView date,
			boolean isFullDate) {
		// The span offsets are fixed. In the full form, YYYY plus a one-character year word and a
		// space puts the month digits at 6-8, the month word at 8, the day digits at 9-11 and the
		// day word at 11. In the short form the prefix must be 3 characters, which puts the month
		// at 3-5 and the day at 6-8. Longer localized words shift the digits, and a string shorter
		// than the last end offset throws IndexOutOfBoundsException.
		Spannable spanString = new SpannableString(dateStr);
		if (isFullDate) {
			spanString.setSpan(new AbsoluteSizeSpan(24), 0, 6,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spanString.setSpan(new AbsoluteSizeSpan(30), 6, 8,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spanString.setSpan(new AbsoluteSizeSpan(24), 8, 9,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spanString.setSpan(new AbsoluteSizeSpan(30), 9, 11,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spanString.setSpan(new AbsoluteSizeSpan(24), 11, 12,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			spanString.setSpan(new AbsoluteSizeSpan(24), 0, 3,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spanString.setSpan(new AbsoluteSizeSpan(30), 3, 5,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spanString.setSpan(new AbsoluteSizeSpan(24), 5, 6,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spanString.setSpan(new AbsoluteSizeSpan(30), 6, 8,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spanString.setSpan(new AbsoluteSizeSpan(24), 8, 9,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		date.setText(spanString);
	}

	/**
	 * 加载头像
	 * 
	 * @param context
	 * @param avatarImgUrl 图片URL
	 * @param imageView 载体
	 */
	private static void loadAvatar(Context context, String avatarImgUrl,
			ImageView imageView) {
		LogUtils.d("avatarImgUrl.......", "....." + avatarImgUrl);
		// A null or empty URL skips loading, so the image view keeps whatever it showed before.
		// default_avatar is passed for both drawable arguments.
		if (null != avatarImgUrl && !"".equals(avatarImgUrl)) {
			ImageLoader.display(context, imageView, avatarImgUrl,
					R.drawable.default_avatar, R.drawable.default_avatar);
		}
	}

	/**
	 * Task:刷新
	 */
	private void refreshData() {
		RequestParams params = new RequestParams();
		// Resetting the offset means the next load-more asks for rows starting at 500, which
		// continues from this refreshed first page.
		firstResult = 0;
		params.put("firstResult", firstResult);
		params.put("maxResults", pageSize);
		params.put("entityName", entityName);
		params.put("fieldNames",
				"content@@@reminderTime@@@owningUser@@@systemTypeCode@@@createdOn@@@finished@@@likeCount@@@commentCount@@@principalId");
		params.put("criteria", getCriteria());
		params.put("isShowField", "true");
		HttpUtils.request("mobileApp/queryListView", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						DialogUtils2.dismissLoading();
						if (JsonUtils.isErrorResponse(new String(response))) {
							ToastUtils.showToast(getContext(),
									JsonUtils.getErrorMessage(response, ""));
							finishLoading();
						} else {
							// The "isNewest" toast is shown before the data is parsed, so it also
							// appears when the result turns out to be empty.
							ToastUtils.showToast(getContext(), LocaleStrings.getString("isNewest"));
							DynamicListViewJsonEntity result = JsonUtils
									.parseListView(new String(response));

							// An empty result only shows a toast; the rows already displayed stay.
							if (result.getData().size() < 1) {
								ToastUtils.showToast(getContext(),  LocaleStrings.getString("noMore"));
							} else {
								if (result.getData().size() < pageSize) {
									listView.setNoMoreData();
								} else {
									// resetLoadMore turns the footer back on in case an earlier
									// short page had called setNoMoreData.
									listView.resetLoadMore();
								}
								// dataList now points to the new list, so later load-more pages
								// append to the refreshed rows.
								dataList = result.getData();
								adapter.setNewData(dataList);
							}
							finishLoading();
						}
					}
				});
	}

	/**
	 * Task:加载更多
	 */
	private void loadMoreData() {
		RequestParams params = new RequestParams();
		// The offset advances before the request is sent, so each load-more call asks for the next
		// window of pageSize rows, for example 0, then 500, then 1000; an error steps it back.
		firstResult += pageSize;
		params.put("firstResult", firstResult);
		params.put("maxResults", pageSize);
		params.put("entityName", entityName);
		params.put("fieldNames",
				"content@@@reminderTime@@@owningUser@@@systemTypeCode@@@createdOn@@@finished@@@likeCount@@@commentCount@@@principalId");
		params.put("criteria", getCriteria());
		params.put("isShowField", "true");
		HttpUtils.request("mobileApp/queryListView", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						DialogUtils2.dismissLoading();

						if (JsonUtils.isErrorResponse(new String(response))) {
							ToastUtils.showToast(getContext(),
									JsonUtils.getErrorMessage(response, ""));
							// Stepping the offset back makes the next load-more request the same
							// window again instead of skipping it.
							firstResult -= pageSize;
							finishLoading();
						} else {
							DynamicListViewJsonEntity result = JsonUtils
									.parseListView(new String(response));
							// An empty page only shows a toast; the rows, the footer state and the
							// raised offset all stay as they are.
							if (result.getData().size() < 1) {
								ToastUtils.showToast(getContext(),  LocaleStrings.getString("noMore"));
							} else {
								if (result.getData().size() < pageSize) {
									listView.setNoMoreData();
								}
								// New rows are appended to the existing list, and the whole list
								// is passed to the adapter again.
								dataList.addAll(result.getData());
								adapter.setNewData(dataList);
							}
							finishLoading();
						}
					}
				});
	}

	/**
	 * 下拉刷新和上拉加载完成后，时间标示控件的处理
	 */
	private void finishLoading() {
		// Both indicators are stopped whichever action started them, and the refresh time is
		// stamped with the current time formatted by DateUtils2.
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(DateUtils2.formatDate(new Date()));
	}

}
