/*
 * Shows an account's approval records as a paged list with pull-to-refresh and load-more, all
 * fetched from "mobileApp/queryListView" with entity "Approval" and the criteria from
 * getCriteria(). createView restores or resets a saved scroll position, sends the first request
 * and returns the view at once. When the response arrives, it builds a DynamicListViewAdapter
 * whose row listener fills each row and opens ApprovalDetailActivity on tap. Refresh replaces the
 * rows and load-more appends to them, each run two seconds after its callback. All list state
 * lives in static fields, so createView must have succeeded before refreshList or loadMoreList
 * touch adapter and listView.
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
import com.velnorel.privatization.activity.crm.approval.ApprovalDetailActivity;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.adapter.DynamicListViewAdapter;
import com.velnorel.privatization.adapter.OnGetViewListener;
import com.velnorel.privatization.adapter.SortLetterDrawer;
import com.velnorel.privatization.model.CustomizableHomeNumber;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.model.ListViewField;
import com.velnorel.privatization.utils.DateUtils;
import com.velnorel.privatization.utils.DateUtils2;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.view.FieldViewFactory;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.ImageLoader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.widget.AtAndFaceTextView;
import com.velnorel.privatization.widget.BaseListFragment;
import com.velnorel.privatization.widget.RoundedImageView;
import com.ypy.eventbus.EventBus;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 客户联系事件
 */
public class AccountContactEventTab extends BaseListFragment {
	/**
	 * These fields are static, so every instance of this tab shares one adapter, data list, entity
	 * and view, and building a new tab replaces them for all instances.
	 */
	private static DynamicListViewAdapter adapter;
	private static List<Map<String, String>> dataList;
	private static DynamicListViewJsonEntity listEntity;
	private static XListView listView;
	private static View contentView;
	/**联系人实体**/
	private static String contactEntityName="Contact";
	/**审批实体**/
	private static String approvalEntityName="Approval";
	/**
	 * pageOffset is the index of the first row to request. createView and refreshList set it to 0,
	 * and each loadMoreList adds pageSize, so successive load-mores ask for 500, 1000, 1500. A
	 * response shorter than pageSize means there is no further page.
	 */
	private static int pageOffset = 0, pageSize = 500;
	/**
	 * A single static handler delays the refresh and load-more work by 2000 ms.
	 */
	private static Handler handler = new Handler();
	/** 数据的条数 **/
	private static int totalCount = 0;
	
	public AccountContactEventTab() {
		super();
	}

	/**
	 * Hands the host context, account id and action value to the base class. getActionValue()
	 * later names the preference file and tags the EventBus count.
	 */
	public AccountContactEventTab(Context context, String accountId,String actionValue) {
		super(context, accountId, actionValue);
	}

	/** 下拉刷新的回调 */
	@Override
	public void onRefresh() {
		// The request is sent only after the 2000 ms delay, and refreshList then stops the header
		// through finishRefresh.
		handler.postDelayed(new Runnable() {
			public void run() {
				refreshList();
			}
		}, 2000);
	}

	/** 上拉加载的回调 */
	@Override
	public void onLoadMore() {
		// Each delayed run advances pageOffset, so two load-more callbacks in a row request two
		// different pages.
		handler.postDelayed(new Runnable() {
			public void run() {
				loadMoreList();
			}
		}, 2000);
	}
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Index of the top visible row. It is saved whenever scrolling stops and restored after the
	 * first load.
	 */
	private int firstVisiblePosition = 0; 
	@Override
	public View createView() {
		
		//****加上独特的字符串作为pref名 记住顶端序列位置
		prefs = getHostContext().getSharedPreferences(getActionValue() + "-firstPosition", Context.MODE_PRIVATE); 
		// The preference file is named after the action value plus "-firstPosition", so each tab
		// keeps its own position, and this editor is reused by the scroll listener.
		prefsEditor = prefs.edit();
		//****检查是否需要刷新 否则重新抓取firstPosition的值
		if(needRefresh()){
			//重置
			prefsEditor.putInt("firstPosition", 0); 
			// commit() writes synchronously, so the reset is stored before the list is built.
			prefsEditor.commit();
			firstVisiblePosition = 0; 
		}else{
			// Falls back to 0 when no position has been saved yet.
			firstVisiblePosition = prefs.getInt("firstPosition", 0);
		}
		
		
		// The root of account_contact_event_list must be a RelativeLayout or this cast throws. The
		// view is inflated without a parent.
		contentView = (RelativeLayout) LayoutInflater.from(getHostContext()).inflate(
				R.layout.account_contact_event_list, null);
		listView = (XListView) contentView
				.findViewById(R.id.account_contact_content_lv);
		listView.setDividerHeight(0);
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		// Registers this tab, so the list calls onRefresh and onLoadMore.
		listView.setXListViewListener(this);
		
		
		RequestParams params = new RequestParams();
		// The first page always starts at 0, even if an earlier instance moved the shared offset.
		pageOffset = 0;
		params.put("firstResult", pageOffset);
		params.put("maxResults", pageSize);
		params.put("entityName", approvalEntityName);
		// The same parameter set is built in refreshList and loadMoreList, and only firstResult
		// differs. Field names are joined with "@@@".
		params.put("fieldNames", "content@@@owningUser@@@systemTypeCode@@@createdOn");
		params.put("criteria", getCriteria());
		params.put("isShowField", "true");
		// The request is asynchronous. contentView is returned before any rows exist, and the
		// adapter is attached only in onSuccess.
		HttpUtils.sendRequest("mobileApp/queryListView",
				params, new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						LogUtils.d("AsyncHttpClient", content);
						/** 获取到服务器返回的联系人动态数据 */
						if (JsonUtils.hasError(content)) {
							ToastUtils.showToast(getHostContext(),
									JsonUtils.getErrorMessage(content, ""));
						} else {
							// Kept in the static field because showExtraFields reads its field
							// lists for every row.
							listEntity = JsonUtils.parseListViewEntity(content);
							OnGetViewListener listener = new OnGetViewListener() {
								@Override
								public void onGetView(int position, View view,
										ViewGroup viewGroup,
										final Map<String, String> data) {
									// Called for each row with that row's map of field values.
									Button SystemTypeCode_btn = (Button) view
											.findViewById(R.id.account_contact_list_event_SystemTypeCode);
									TextView time_tv = (TextView) view
											.findViewById(R.id.account_contact_list_event_time);
									TextView date_tv = (TextView) view
											.findViewById(R.id.account_contact_list_event_date);
									AtAndFaceTextView tvContent = (AtAndFaceTextView) view
											.findViewById(R.id.account_contact_list_event_tvContent);
									tvContent.setContent(
											data.get("content"), data.get("sharingAt"));
									RoundedImageView headIcon_iv = (RoundedImageView) view
											.findViewById(R.id.account_contact_list_event_img);
									String avatarImgUrl = data.get("myAvatar");
									loadAvatar(getHostContext(),avatarImgUrl, headIcon_iv);
									// parseInt throws NumberFormatException if systemTypeCode is
									// missing or not numeric.
									int systemTypeCode = Integer.parseInt(data
												.get("systemTypeCode"));
									String createdOn = data.get("createdOn");
									// 点击进入审批详情页面
									((RelativeLayout) view
											.findViewById(R.id.account_contact_lay))
												.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														// Passes the row's approvalId, its type code as an
														// int and a fixed approvalParam string to the detail
														// screen.
														Intent intent = new Intent(
																getHostContext(),
																ApprovalDetailActivity.class);
														intent.putExtra(
																"approvalId",
																data.get("approvalId"));
														intent.putExtra(
																"systemType",
																Integer.parseInt(data
																		.get("systemTypeCode")));
														intent.putExtra(
																"approvalParam",
																"ApprovalDetailMsgParam");
														getHostContext().startActivity(intent);
													}
												});
									// The same createdOn string feeds both the date label and the
									// time label.
									setDateText(date_tv, createdOn);
									setApprovalTypeText(SystemTypeCode_btn,
															systemTypeCode);
									//****除去秒 不需要秒
									String displayTime = createdOn.split(" ")[1].substring(0, 5);
									time_tv.setText(displayTime);
									showExtraFields(view, data);
								}

							};
	
							// A first page shorter than pageSize means everything arrived, so the
							// footer is turned off.
							if (listEntity.getData().size() < pageSize) {
								listView.disableLoadMore();
							}
							

							/** 新增项目生成联系人列表信息 */
							adapter = new DynamicListViewAdapter(getHostContext(),
									listEntity,
									"account_contact_list_event_",
									R.layout.account_contact_event_list_item,
									"createdOn",
									"account_contact_list_event_date",
									listener);
							
							// 设置索引字母的绘制器
							adapter.setSortLetterDrawer(new SortLetterDrawer());
							// 设置索引字母的显示器
							adapter.setSortLetterDisplayer(adapter.new DefaultSortLetterDisplayer());
							
							
							
							/** 获取到服务器返回的多条联系人列表信息并配置到listview组建上 */
							dataList = listEntity.getData();
							totalCount = listEntity.getData().size();
							// Attaching the adapter makes the list call the row listener for the
							// visible rows.
							listView.setAdapter(adapter);
							
							//****设置滚动监听来记忆firstposition
							listView.setOnScrollListener(new XListView.XListViewScrollListener() {
								
								@Override
								public void onScrollStateChanged(AbsListView view, int scrollState) {
									// Only a stop in scrolling triggers a save, so the stored
									// index is where the user came to rest.
									if(scrollState == SCROLL_STATE_IDLE){
										//Get first position value then store it to sharedpreferences
										firstVisiblePosition = listView.getFirstVisiblePosition(); 
										// Each stop overwrites the previous value in the same
										// preference key.
										prefsEditor.putInt("firstPosition", firstVisiblePosition);
										prefsEditor.commit();
									}
									
								}
								
								@Override
								public void onScrolling(View view) {
								}
								
								@Override
								public void onScroll(AbsListView view, int firstVisibleItem,
										int visibleItemCount, int totalItemCount) {
								}
							});
							//****一开始检查是否需要重置位置否则加载
							if(!needRefresh()){
								// Jumps back to the saved top row, placing it flush with the
								// list's top edge. The jump is skipped when a refresh was
								// requested, because the position was reset to 0 above.
								listView.setSelectionFromTop(firstVisiblePosition, 0); 
							}
						
							// With no rows, the no-data tips layout is added to the contentView
							// already shown, and load-more is disabled.
							if (dataList.size() == 0) {
								LayoutInflater.from(getHostContext())
										.inflate(R.layout.page_no_data_tips,(ViewGroup) contentView);
								TextView pageNoDataRemind_tv = (TextView) contentView
										.findViewById(R.id.page_no_data_remind);
								pageNoDataRemind_tv.setText(LocaleStrings
										.get("temporarilyNoData"));
								listView.disableLoadMore();
							}
							// ****通过EventBus发布事件数量
							EventBus.getDefault().post(
									new CustomizableHomeNumber(dataList.size(),getActionValue()));
							
							// The background is applied only once a successful response has been
							// handled.
							contentView
									.setBackgroundResource(R.drawable.common_content_layout_bg);
						}
					}
				});
		return contentView;
	}

	/** 以字段为单位设置 更多信息区域 的内容，每个字段添加一个视图 */
	private void showExtraFields(View view, Map<String, String> data) {
		// Fills the row's extra-fields area from the entity's show-field list, matching each name
		// against the full field list to get its type and label.
		LinearLayout more_field_layout = (LinearLayout) view
				.findViewById(R.id.account_contact_list_event_more_field_value_layout);
		List<String> showFieldList = listEntity.getShowFieldList();
		if (showFieldList != null && showFieldList.size() > 0) {
			more_field_layout.setVisibility(View.VISIBLE);
			// Clears views from any earlier fill of this row view, so fields are not added twice.
			more_field_layout.removeAllViews();
			List<ListViewField> fieldList = listEntity.getFieldList();
			for (String field : showFieldList) {
				for (ListViewField listviewField : fieldList) {
					if (field.equals(listviewField.getFieldName())) {
						String fieldType = listviewField.getFieldType();
						String fieldDisplayName = listviewField
								.getDisplayLabel();
						String fieldValue = data.get(field);
						// Status codes "-1", "1", "0" and "2" are replaced by localized refused,
						// agreed, pending and cancelled labels. Any other value is shown as it is.
						if ("finished".equals(field)) {
							if ("-1".equals(fieldValue)) {
								fieldValue = LocaleStrings
										.get("auditRefuse");
							} else if ("1".equals(fieldValue)) {
								fieldValue = LocaleStrings
										.get("auditAgree");
							} else if ("0".equals(fieldValue)) {
								fieldValue = LocaleStrings
										.get("toBeAudited");
							} else if ("2".equals(fieldValue)) {
								fieldValue = LocaleStrings
										.get("auditCancelle");
							}
						} else if ("systemTypeCode".equals(field)) {
							// The type code is turned into a name through FieldViewFactory. A
							// non-numeric code throws here.
							int systemTypeCode = Integer.parseInt(data.get("systemTypeCode"));
							fieldValue = FieldViewFactory.getApprovalTypeName(getHostContext(), systemTypeCode);
						} 
						
						// Null or empty values add no view, so a field with no value leaves no
						// empty label behind.
						if (fieldValue != null && !"".equals(fieldValue)) {
							more_field_layout.addView(FieldViewFactory.createFieldView(
									getHostContext(), fieldDisplayName, fieldValue));
						}
					}
				}
			}
		} else {
			// Without configured show fields the whole area is hidden.
			more_field_layout.setVisibility(View.GONE);
		}
	}

	/** 动态设置日期 如果是今天则显示今天 如果是今年则不显示年份 **/
	private static void setDateText(TextView date_diplay, String dateTime) {
		// The part of dateTime before the first "T" is compared with DateUtils.getToday(). The
		// first four characters of each are treated as the year.
		String nowTime = DateUtils.getToday();
		if (dateTime.split("T")[0].equals(nowTime)) {
			date_diplay.setText(LocaleStrings.get("today"));
		} else {
			String nowYear = nowTime.substring(0, 4);
			if (dateTime.substring(0, 4).equals(nowYear)) {
				// For the current year this builds day/month: characters 8–9, a slash, then
				// characters 5–6 and the month label. Size 30 covers the day and slash (0–3), and
				// size 24 covers 3–6, which is the two month digits plus the first character of
				// the label.
				String shortCreateTime = dateTime.substring(8, 10) + "/"
						+ dateTime.substring(5, 7)
						+ LocaleStrings.get("month");
				Spannable WordtoSpan = new SpannableString(shortCreateTime);
				// 设置字号
				WordtoSpan.setSpan(new AbsoluteSizeSpan(30), 0, 3,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				WordtoSpan.setSpan(new AbsoluteSizeSpan(24), 3, 6,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				date_diplay.setText(WordtoSpan);
			} else {
				int dateTimeInt = Integer.parseInt(dateTime.substring(0, 4));
				int nowTimeInt = Integer.parseInt(nowTime.substring(0, 4));
				// Year differences of exactly 1 and 2 use their relative labels. Every other year,
				// including future years, shows the full four-digit year.
				if (dateTimeInt == nowTimeInt - 1) {
					setDateSpan(LocaleStrings.get("lastYear")
							+ dateTime.substring(5, 7)
							+ LocaleStrings.get("month")
							+ dateTime.substring(8, 10)
							+ LocaleStrings.get("day_"),
							date_diplay, false);
				} else if (dateTimeInt == nowTimeInt - 2) {
					setDateSpan(
							LocaleStrings
									.get("theYearBeforeLast")
									+ dateTime.substring(5, 7)
									+ LocaleStrings.get("month")
									+ dateTime.substring(8, 10)
									+ LocaleStrings
											.get("day_"),
							date_diplay, false);
				} else {
					setDateSpan(dateTime.substring(0, 4)
							+ LocaleStrings.get("year") + " "
							+ dateTime.substring(5, 7)
							+ LocaleStrings.get("month")
							+ dateTime.substring(8, 10)
							+ LocaleStrings.get("day_"),
							date_diplay, true);
				}
			}
		}
	}

	/** 设置文字的大小 **/
	private static void setDateSpan(String allStr, TextView date_tv,
			boolean isThanLastYear) {
		// The span offsets are fixed and assume label lengths. In the full-year form, 0–6 is four
		// digits, a one-character year label and a space. Then come 6–8 for the month digits, 8
		// for the month label, 9–11 for the day and 11 for the day label, so the string needs at
		// least 12 characters or setSpan throws.
		Spannable WordtoSpan = new SpannableString(allStr);
		if (isThanLastYear) {
			WordtoSpan.setSpan(new AbsoluteSizeSpan(24), 0, 6,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			WordtoSpan.setSpan(new AbsoluteSizeSpan(30), 6, 8,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			WordtoSpan.setSpan(new AbsoluteSizeSpan(24), 8, 9,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			WordtoSpan.setSpan(new AbsoluteSizeSpan(30), 9, 11,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			WordtoSpan.setSpan(new AbsoluteSizeSpan(24), 11, 12,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			// In the relative form, the year label must fill 0–3, followed by month digits at 3–5,
			// the month label at 5, day digits at 6–8 and the day label at 8.
			WordtoSpan.setSpan(new AbsoluteSizeSpan(24), 0, 3,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			WordtoSpan.setSpan(new AbsoluteSizeSpan(30), 3, 5,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			WordtoSpan.setSpan(new AbsoluteSizeSpan(24), 5, 6,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			WordtoSpan.setSpan(new AbsoluteSizeSpan(30), 6, 8,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			WordtoSpan.setSpan(new AbsoluteSizeSpan(24), 8, 9,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		date_tv.setText(WordtoSpan);
	}

	/** 设置审批的类型 **/
	private static void setApprovalTypeText(Button SystemTypeCode_btn,
			int systemTypeCode) {
		// Codes 1 to 7 each map to a localized type name. Any other code leaves the button's
		// previous text.
		switch (systemTypeCode) {
		case 1:
			SystemTypeCode_btn.setText(LocaleStrings
					.get("generalApproval"));
			break;
		case 2:
			SystemTypeCode_btn.setText(LocaleStrings
					.get("leaveApproval"));
			break;
		case 3:
			SystemTypeCode_btn.setText(LocaleStrings
					.get("overtimeApproval"));
			break;
		case 4:
			SystemTypeCode_btn.setText(LocaleStrings
					.get("businessTravelApproval"));
			break;
		case 5:
			SystemTypeCode_btn.setText(LocaleStrings
					.get("costApproval"));
			break;
		case 6:
			SystemTypeCode_btn.setText(LocaleStrings
					.get("quoteApproval"));
			break;
		case 7:
			SystemTypeCode_btn.setText(LocaleStrings
					.get("contractApproval"));
			break;
		}
	}

	
	// 加载联系人头像  
	private static void loadAvatar(Context context,String avatarImgUrl, ImageView headIcon_iv) {
		// 头像地址非空时才加载，默认头像作为占位图
		LogUtils.d("avatarImgUrl.......", "....." + avatarImgUrl);
		// A null or empty URL skips loading, so the image view keeps whatever it already shows.
		// default_avatar is passed for both drawable arguments.
		if (avatarImgUrl != null && !"".equals(avatarImgUrl)) {
			ImageLoader.loadImage(context,headIcon_iv,
					avatarImgUrl, R.drawable.default_avatar,
					R.drawable.default_avatar);
		}
	}

	private void refreshList() {
		RequestParams params = new RequestParams();
		// Resetting the offset means the next load-more asks for rows starting at pageSize again.
		pageOffset = 0;
		params.put("firstResult", pageOffset);
		params.put("maxResults", pageSize);
		params.put("entityName", approvalEntityName);
		params.put("fieldNames", "content@@@owningUser@@@systemTypeCode@@@createdOn");
		params.put("criteria", getCriteria());
		params.put("isShowField", "true");
		HttpUtils.sendRequest("mobileApp/queryListView",
				params, new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						// DialogUtils2.closeDialog() is called on every response before the error
						// check.
						DialogUtils2.closeDialog();
						if (JsonUtils.hasError(new String(content))) {
							ToastUtils.showToast(getHostContext(), JsonUtils.getErrorMessage(content, ""));
							finishRefresh();
						} else {
							// The "isNewest" toast appears on every successful response, before
							// the row count is checked.
							ToastUtils.showToast(getHostContext(), LocaleStrings.get("isNewest"));
							DynamicListViewJsonEntity refreshListEntity = JsonUtils.parseListViewEntity(new String(content));
							// An empty response keeps the old rows and only shows "noMore".
							if (refreshListEntity.getData().size() < 1) {
								ToastUtils.showToast(getHostContext(), LocaleStrings.get("noMore"));
							} else {
								if (refreshListEntity.getData().size() < pageSize) {
									listView.disableLoadMore();
								}else{
									listView.enableLoadMore();;
								}
								// The new page replaces the shared list, and the adapter is given
								// the replacement.
								dataList = refreshListEntity.getData();
								adapter.setNewData(dataList);
							}
							finishRefresh();
							// A full page re-enables load-more after the header is stopped.
							if(refreshListEntity.getData().size() ==  pageSize){
								listView.enableLoadMore();
							}
						}
					}
				});
	}

	private void loadMoreList() {
		RequestParams params = new RequestParams();
		// The offset moves forward before the request is sent, and it stays advanced whatever the
		// response.
		pageOffset += pageSize;
		params.put("firstResult", pageOffset);
		params.put("maxResults", pageSize);
		params.put("entityName", approvalEntityName);
		params.put("fieldNames", "content@@@owningUser@@@systemTypeCode@@@createdOn");
		params.put("criteria", getCriteria());
		params.put("isShowField", "true");
		
		HttpUtils.sendRequest("mobileApp/queryListView",
				params, new JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						DialogUtils2.closeDialog();
						if (JsonUtils.hasError(new String(content))) {
							ToastUtils.showToast(getHostContext(), JsonUtils.getErrorMessage(content, ""));
							finishRefresh();
						} else {
							DynamicListViewJsonEntity refreshListEntity = JsonUtils.parseListViewEntity(new String(content));
							if (refreshListEntity.getData().size() < 1) {
								ToastUtils.showToast(getHostContext(), LocaleStrings.get("noMore"));
								
							} else {
								if (refreshListEntity.getData().size() < pageSize) {
									listView.disableLoadMore();
								}
								// Rows are appended to the existing shared list, which is passed
								// back to the adapter as its data.
								dataList.addAll(refreshListEntity.getData());
								adapter.setNewData(dataList);
							}
							finishRefresh();
						}
					}
				});
	}

	/**
	 * Stops both the header and footer indicators whichever one started, then stamps the current
	 * time as the refresh time.
	 */
	private void finishRefresh() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(DateUtils2.formatDateTime(new Date()));
	}


}
