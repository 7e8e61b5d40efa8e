/*
 * Shows a paged list of Activity records matching getCriteria(), fetched from the
 * mobileApp/queryListView endpoint with up to 500 rows per request. createView restores a saved
 * scroll position, builds the list view and sends the first request; its callback parses the
 * response, builds a DynamicListViewAdapter whose row binder fills each item and opens
 * EventViewGraphActivity on click, then posts the row count on EventBus. Pull-to-refresh and
 * pull-to-load-more each wait 2000 ms, then call loadLatest to replace the rows or loadMore to
 * append the next page. Both reuse the static list view, adapter, row list and offset set up by
 * createView's callback, so that first load must have succeeded before they can update the list.
 * The date label helpers turn the createdOn string into today, a same-year day and month, last
 * year, the year before, or a full year form, using fixed character offsets for font sizes.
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
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.ImageLoader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.view.FieldViewFactory;
import com.velnorel.privatization.widget.AtAndFaceTextView;
import com.velnorel.privatization.widget.BaseListFragment;
import com.velnorel.privatization.widget.RoundedImageView;
import com.ypy.eventbus.EventBus;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class AccountContactEventList extends BaseListFragment {

	/**
	 * These view and data fields are static, so one copy is shared by every instance of this
	 * fragment and keeps its value after the fragment is gone.
	 */
	private static View rootView;
	private static XListView listView;
	/**
	 * Rows as field-name-to-string maps; loadLatest replaces this list and loadMore appends to it,
	 * and both hand it to adapter.setNewData.
	 */
	private static List<Map<String, String>> dataList;
	private static DynamicListViewAdapter adapter;
	/**
	 * Set only by createView's callback; loadLatest and loadMore parse into local variables of the
	 * same name, so showExtraFields always reads the show and field lists of that first response.
	 */
	private static DynamicListViewJsonEntity listEntity;

	private static String contactEntityName = "Contact";
	private static String activityEntityName = "Activity";
	/**
	 * Row offset sent as firstResult; createView and loadLatest set it to 0, and loadMore moves it
	 * one page at a time.
	 */
	private static int firstResult = 0;
	/**
	 * Also the last-page test: any response with fewer rows than this marks the list as having no
	 * more data.
	 */
	private static int pageSize = 500;
	private static Handler handler = new Handler();
	private static int itemCount = 0;

	/**
	 * Preferences file named after getListKey() plus "-firstPosition", holding a single int under
	 * the key "firstPosition".
	 */
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;

	private int firstPosition = 0;

	public AccountContactEventList() {
		super();
	}

	public AccountContactEventList(Context context, String queryJson,
			String sharedKey) {
		super(context, queryJson, sharedKey);
	}

	@Override
	public void onPullRefresh() {
		// The 2000 ms delay comes before the request starts; the request itself then runs
		// asynchronously and ends in finishLoading.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadLatest();
			}

		}, 2000);
	}

	@Override
	public void onPullLoadMore() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadMore();
			}

		}, 2000);
	}

	@Override
	public View createView() {

		// get the listview first Position
		prefs = getActivity().getSharedPreferences(
				getListKey() + "-firstPosition", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();

		// shouldResetPosition comes from the base class; when it is true the stored position is
		// cleared here and the restore step in the callback is skipped as well.
		if (shouldResetPosition()) {
			prefsEditor.putInt("firstPosition", 0);
			prefsEditor.commit();
			firstPosition = 0;
		} else {
			firstPosition = prefs.getInt("firstPosition", 0);
		}
		

		// Inflated with no parent and cast to RelativeLayout, so the root of
		// account_contact_event_list must be a RelativeLayout.
		rootView = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(
				R.layout.account_contact_event_list, null);

		listView = (XListView) rootView
				.findViewById(R.id.account_contact_content_lv);
		listView.setDividerHeight(0);
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		// Registers this fragment so that pulls on the list reach onPullRefresh and
		// onPullLoadMore.
		listView.setXListViewListener(this);

		RequestParams params = new RequestParams();
		// Resets the shared offset, which may still hold a value that loadMore advanced in an
		// earlier instance.
		firstResult = 0;
		params.put("firstResult", firstResult);
		params.put("maxResults", pageSize);
		params.put("entityName", activityEntityName);
		// Field names are joined with "@@@"; loadLatest and loadMore send the same list and
		// criteria, so all three must change together.
		params.put("fieldNames", "content@@@reminderTime@@@owningUser@@@systemTypeCode@@@" +
						         "createdOn@@@createdBy@@@finished@@@likeCount@@@" +
						         "commentCount@@@principalId");
		params.put("criteria", getCriteria());
		params.put("isShowField", "true");

		// The request is asynchronous, so createView returns rootView before any rows exist and
		// the list is filled in this callback.
		HttpUtils.sendRequest("mobileApp/queryListView",
				params, new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						LogUtils.d("AsyncHttpClient", content);
						// On an error response only a toast is shown, no adapter is set, and
						// adapter and dataList stay as they were.
						if (JsonUtils.isErrorResponse(content)) {
							ToastUtils.showToast(getActivity(),
									JsonUtils.getErrorMessage(content, ""));
						} else {
							listEntity = JsonUtils.parseListViewEntity(content);

							// The adapter calls this for each row with that row's map. Views are
							// looked up by id on every call, and convertView may be a recycled
							// row.
							OnGetViewListener onGetViewListener = new OnGetViewListener() {
								@Override
								public void onGetView(int position,
										View convertView, ViewGroup parent,
										final Map<String, String> map) {
									RelativeLayout accountLay;
									AtAndFaceTextView content;

									Button eventKind;
									RoundedImageView avatarImg;
									TextView eventTime;
									TextView eventDate;

									String avatarImgUrl;

									eventKind = (Button) convertView
											.findViewById(R.id.account_contact_list_event_SystemTypeCode);
									eventTime = (TextView) convertView
											.findViewById(R.id.account_contact_list_event_time);
									eventDate = (TextView) convertView
											.findViewById(R.id.account_contact_list_event_date);

									content = (AtAndFaceTextView) convertView
											.findViewById(R.id.account_contact_list_event_tvContent);
									content.setContentText(map.get("content"), map.get("sharingAt"));
									
									avatarImg = (RoundedImageView) convertView
											.findViewById(R.id.account_contact_list_event_img);
									avatarImgUrl = map.get("myAvatar");
									loadAvatar(getActivity(), avatarImgUrl,
											avatarImg);
									// Integer.parseInt throws NumberFormatException when
									// systemTypeCode or finished is missing or not numeric, so
									// every row must carry both as digit strings.
									int SystemTypeCode = Integer.parseInt(map
											.get("systemTypeCode"));
									String eventDateVal = map.get("createdOn");
									int isEventFinished = Integer.parseInt(map
											.get("finished"));

									accountLay = (RelativeLayout) convertView
											.findViewById(R.id.account_contact_lay);

									// current list item click listener
									accountLay
											.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													// The click reads activityId and systemTypeCode from
													// this row's map at click time and passes them to
													// EventViewGraphActivity, with the systemType extra
													// as an int.
													Intent intent = new Intent(
															getActivity(),
															EventViewGraphActivity.class);
													intent.putExtra(
															"activityId",
															map.get("activityId"));
													intent.putExtra(
															"systemType",
															Integer.parseInt(map
																	.get("systemTypeCode")));
													intent.putExtra(
															"eventMsgParam",
															"eventCheckParam");

													getActivity()
															.startActivity(
																	intent);
												}
											});

									// createdOn feeds two parsers: setDateText takes the day
									// before "T", while the time line below needs a space before
									// the time part.
									setDateText(eventDate, eventDateVal);
									eventKind.setText(map
											.get("systemTypeCode-label"));
									// Takes the text after the first space and keeps five
									// characters, so a time part of 14:25:00 shows as 14:25. A
									// value with no space throws ArrayIndexOutOfBoundsException.
									eventTime.setText(
											eventDateVal.split(" ")[1]
											.substring(0, 5));

									showExtraFields(convertView, map);
								}
							};

							// A first page shorter than pageSize, for example 120 rows, turns off
							// load-more at once.
							if (listEntity.getData().size() < pageSize) {
								listView.setNoMoreData();
							}

							adapter = new DynamicListViewAdapter(
									getActivity(), listEntity,
									"account_contact_list_event_",
									R.layout.account_contact_event_list_item,
									"createdOn", "account_contact_list_event_date",
									onGetViewListener);

							adapter.setSortLetterDrawer(new SortLetterDrawer());
							// DefaultSortLetterDisplayer is an inner class of the adapter, so it
							// is built through this adapter instance.
							adapter.setSortLetterDisplayer(adapter.new DefaultSortLetterDisplayer());

							dataList = listEntity.getData();
							itemCount = listEntity.getData().size();
							listView.setAdapter(adapter);
							listView.setOnScrollListener(new XListView.XListViewScrollListener() {
								@Override
								public void onScrolling(View v) {

								}

								@Override
								public void onScrollStateChanged(
										AbsListView view, int scrollState) {
									// The position is saved only when scrolling stops, which
									// avoids a commit on every scroll frame; the next createView
									// reads it back.
									if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
										firstPosition = listView.getFirstVisiblePosition();
										prefsEditor.putInt("firstPosition", firstPosition);
										prefsEditor.commit();
									}
								}

								@Override
								public void onScroll(AbsListView view,
										int firstVisibleItem,
										int visibleItemCount, int totalItemCount) {

								}
							});
							
							if (!shouldResetPosition()) {
								// Jumps to the saved first visible row, with its top aligned to
								// the top of the list.
								listView.setSelectionFromTop(firstPosition, 0);
							}

							// With no rows, the no-data tips page is added to the rootView already
							// shown, and load-more is disabled.
							if (dataList.size() == 0) {
								LayoutInflater.from(getActivity())
										.inflate(R.layout.page_no_data_tips, (ViewGroup) rootView);
								TextView noData = (TextView) rootView.findViewById(R.id.page_no_data_remind);
								noData.setText(LocaleStrings.getString("forTheTimeBeingTheresNothingDear"));
								listView.setNoMoreData();
							}
							
							// Both events carry the size of this first page only, and later
							// refreshes or appends post nothing.
							EventBus.getDefault().post(new HomeEventNumber(dataList.size(),1));
							EventBus.getDefault().post(new CustomizableHomeNumber(dataList.size(),getListKey()));
							rootView.setBackgroundResource(R.drawable.common_content_layout_bg);
						}
					}
				});

		return rootView;
	}

	/**
	 * Adds one label and value view per entry of the show-field list, in that list's order, for
	 * each field definition with the same name; rows whose value ends up null or empty add
	 * nothing.
	 */
	private void showExtraFields(View convertView, Map<String, String> map) {
		LinearLayout extraListFields = (LinearLayout) convertView
				.findViewById(R.id.account_contact_list_event_more_field_value_layout);
		List<String> showFileds = listEntity.getShowFieldList();

		// A null or empty show-field list hides the container and returns before anything is
		// removed or added.
		if ((showFileds != null) && (showFileds.size() > 0)) {
			extraListFields.setVisibility(View.VISIBLE);
		} else {
			extraListFields.setVisibility(View.GONE);
			return;
		}
		// Clears views added when this row view was bound to an earlier row, since recycled rows
		// would otherwise add fields again.
		extraListFields.removeAllViews();

		List<ListViewField> fields = listEntity.getFieldList();

		for (String showField : showFileds) {
			for (ListViewField field : fields) {
				if (showField.equals(field.getFieldName())) {
					String fieldType = field.getFieldType();
					String fieldLabel = field.getDisplayLabel();
					String fieldValue = map.get(showField);

					if ("finished".equals(showField)) {
						// Only the exact string "1" counts as finished; null, "0" or any other
						// value shows the unfinished text.
						if ("1".equals(fieldValue)) {
							fieldValue = LocaleStrings.getString("finished");
						} else {
							fieldValue = LocaleStrings.getString("unfinished");
						}
					} else if ("systemTypeCode".equals(showField)) {
						fieldValue = map.get("systemTypeCode-label");
					}
					if ((fieldValue != null) && !"".equals(fieldValue)) {
						extraListFields.addView(FieldViewFactory.createFieldView(
								getActivity(), fieldLabel, fieldValue));
					}
				}
			}
		}
	}

	/**
	 * Expects longDateStr to start with yyyy-MM-dd. The day part is taken before "T" and compared
	 * with DateUtils.getToday(), so both must use the same format for the "today" branch to
	 * match.
	 */
	private static void setDateText(TextView eventDate, String longDateStr) {

		// current date
		String currDateStr = DateUtils.getToday();

		// get the date
		String dateStr = longDateStr.split("T")[0];

		// today
		if (dateStr.equals(currDateStr)) {
			// Same day as DateUtils.getToday(): only the localized "today" text is shown, with no
			// size spans.
			eventDate.setText(LocaleStrings.getString("today"));

			// 当年
		} else if (longDateStr.substring(0, 4).equals(
				currDateStr.substring(0, 4))) {
			// Same year: day, "/", then month digits and the localized month text. The first three
			// characters (day and slash) are size 30 and characters 3 to 5 are size 24, so the
			// month string must be non-empty or setSpan goes past the end.
			String temStr = longDateStr.substring(8, 10) + "/"
					+ longDateStr.substring(5, 7)+LocaleStrings.getString("month");
			Spannable spanntStr = new SpannableString(temStr);
			spanntStr.setSpan(new AbsoluteSizeSpan(30), 0, 3,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spanntStr.setSpan(new AbsoluteSizeSpan(24), 3, 6,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			eventDate.setText(spanntStr);

			// 跨年
		} else {
			
			// Both strings must start with four digits, or parseInt throws NumberFormatException.
			int year = Integer.parseInt(longDateStr.substring(0, 4));
			int currYear = Integer.parseInt(currDateStr.substring(0, 4));
			
			// 去年
			if (year == currYear - 1) {
				// Last year: the localized prefix, then month digits, month text, day digits and
				// day text, drawn with the short span layout.
				String temStr = LocaleStrings.getString("lastYear") + longDateStr.substring(5, 7) + LocaleStrings.getString("month")
						+ longDateStr.substring(8, 10) + LocaleStrings.getString("day_");
				
				setStyledDateText(temStr, eventDate, false);
				
				// 前年
			} else if (year == currYear - 2) {
				String temStr = LocaleStrings.getString("theYearBeforeLast") + longDateStr.substring(5, 7)
						+ LocaleStrings.getString("month") + longDateStr.substring(8, 10) + LocaleStrings.getString("day_");

				setStyledDateText(temStr, eventDate, false);
				
			} else {
				// Two or more years back, or any later year: the year, year text and a space come
				// first, so the full span layout is used.
				String temStr = longDateStr.substring(0, 4) + LocaleStrings.getString("year") + " "
						+ longDateStr.substring(5, 7) + LocaleStrings.getString("month")
						+ longDateStr.substring(8, 10) + LocaleStrings.getString("day_");
				setStyledDateText(temStr, eventDate, true);
			}
		}
	}

	/**
	 * Span offsets are fixed. Full form: characters 0 to 5 cover the year, the year text and the
	 * space, which fits only a one-character year text; then month digits 6–7, month text 8, day
	 * digits 9–10 and day text 11. Short form: characters 0 to 2 cover the prefix, then month
	 * digits 3–4, month text 5, day digits 6–7 and day text 8. Any other text lengths move the
	 * sizes, and an end past the text length makes setSpan throw IndexOutOfBoundsException.
	 */
	private static void setStyledDateText(String tmpText, TextView textView,
			boolean isFull) {
		Spannable spanntStrTmp = new SpannableString(tmpText);
		if (isFull) {
			spanntStrTmp.setSpan(new AbsoluteSizeSpan(24), 0, 6,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spanntStrTmp.setSpan(new AbsoluteSizeSpan(30), 6, 8,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spanntStrTmp.setSpan(new AbsoluteSizeSpan(24), 8, 9,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spanntStrTmp.setSpan(new AbsoluteSizeSpan(30), 9, 11,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spanntStrTmp.setSpan(new AbsoluteSizeSpan(24), 11, 12,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			spanntStrTmp.setSpan(new AbsoluteSizeSpan(24), 0, 3,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spanntStrTmp.setSpan(new AbsoluteSizeSpan(30), 3, 5,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spanntStrTmp.setSpan(new AbsoluteSizeSpan(24), 5, 6,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spanntStrTmp.setSpan(new AbsoluteSizeSpan(30), 6, 8,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spanntStrTmp.setSpan(new AbsoluteSizeSpan(24), 8, 9,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		textView.setText(spanntStrTmp);
	}

	/**
	 * A null or empty URL skips the call, so the view keeps whatever image it already shows.
	 * default_avatar is passed for both drawable arguments.
	 */
	private static void loadAvatar(Context context, String avatarImgUrl,
			ImageView avatarImg) {
		LogUtils.d("avatarImgUrl.......", "....." + avatarImgUrl);
		if (avatarImgUrl != null) {
			if (!"".equals(avatarImgUrl)) {
				ImageLoader.displayImage(context, avatarImg, avatarImgUrl,
						R.drawable.default_avatar, R.drawable.default_avatar);
			}
		}
	}

	// ///////////////////////loading //////////////////////////

	private void loadLatest() {
		// Asks for the first page again with the same parameters as createView; it needs the
		// adapter built by createView's callback.
		RequestParams param = new RequestParams();
		firstResult = 0;
		param.put("firstResult", firstResult);
		param.put("maxResults", pageSize);
		param.put("entityName", activityEntityName);
		param.put("fieldNames", "content@@@reminderTime@@@owningUser@@@systemTypeCode@@@" +
				         "createdOn@@@createdBy@@@finished@@@likeCount@@@" +
				         "commentCount@@@principalId");
		param.put("criteria", getCriteria());
		param.put("isShowField", "true");

		HttpUtils.sendRequest("mobileApp/queryListView",
				param, new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						DialogUtils2.dismiss();

						String jsonStr = new String(content);
						if (JsonUtils.isErrorResponse(jsonStr)) {
							ToastUtils.showToast(getActivity(),
									JsonUtils.getErrorMessage(content, ""));
							finishLoading();
						} else {
							// This toast is shown before the result is parsed, so an empty result
							// shows it and then the noMore toast.
							ToastUtils.showToast(getActivity(), LocaleStrings.getString("isNewest"));

							DynamicListViewJsonEntity listEntity = JsonUtils
									.parseListViewEntity(new String(content));
							// An empty result keeps the current rows and leaves the load-more
							// state as it was.
							if (listEntity.getData().size() < 1) {
								ToastUtils.showToast(getActivity(),
										 LocaleStrings.getString("noMore"));
							} else {
								if (listEntity.getData().size() < pageSize) {
									listView.setNoMoreData();
								} else {
									listView.setHasMoreData();
								}
								// Replaces the shared row list, so later loadMore calls append to
								// this new list.
								dataList = listEntity.getData();
								adapter.setNewData(dataList);
							}
							finishLoading();

							// a full page means more items may follow
							if (listEntity.getData().size() == pageSize) {
								listView.setHasMoreData();
							}
						}
					}
				});

	}

	/**
	 * Fetches the page after the current offset and appends it to the rows already in dataList.
	 */
	private void loadMore() {

		RequestParams param = new RequestParams();
		// The offset advances by one page before the request, e.g. 0, then 500, then 1000. It
		// advances even if the response is empty, steps back on an error, and only loadLatest or
		// createView reset it to 0.
		firstResult = firstResult + pageSize;
		param.put("firstResult", firstResult);
		param.put("maxResults", pageSize);
		param.put("entityName", activityEntityName);
		param.put("fieldNames", "content@@@reminderTime@@@owningUser@@@systemTypeCode@@@" +
				         "createdOn@@@createdBy@@@finished@@@likeCount@@@" +
				         "commentCount@@@principalId");
		param.put("criteria", getCriteria());
		param.put("isShowField", "true");

		HttpUtils.sendRequest("mobileApp/queryListView",
				param, new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						DialogUtils2.dismiss();

						String jsonStr = new String(content);
						if (JsonUtils.isErrorResponse(jsonStr)) {
							ToastUtils.showToast(getActivity(), JsonUtils.getErrorMessage(content, ""));
							firstResult = firstResult - pageSize;
							finishLoading();
						} else {
							DynamicListViewJsonEntity listEntity = JsonUtils
									.parseListViewEntity(new String(content));
							if (listEntity.getData().size() < 1) {
								ToastUtils.showToast(getActivity(),
										LocaleStrings.getString("noMore"));
							} else {
								if (listEntity.getData().size() < pageSize) {
									listView.setNoMoreData();
								}
								// Appends to the shared list and passes that same list back to the
								// adapter.
								dataList.addAll(listEntity.getData());
								adapter.setNewData(dataList);
							}
							finishLoading();
						}

					}
				});
	}

	/**
	 * Both indicators are stopped whichever pull started the load, and the refresh time is set to
	 * now, formatted by DateUtils2.
	 */
	private void finishLoading() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(DateUtils2.formatDateTime(new Date()));
	}

	// /////////////////////loading // end ///////////////////////
}
