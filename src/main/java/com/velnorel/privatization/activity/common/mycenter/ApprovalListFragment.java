/*
 * Shows a paged, pull-to-refresh list of approval records and wires each tappable part of a row to
 * a detail, profile, map, file or status action. createListView fetches the first page from
 * mobileApp/queryListView and builds the adapter, whose per-row callback is bindItemView.
 * onRefresh and onLoadMore both go through loadApprovals, which sends the same fieldNames and
 * criteria and changes the shared dataList in place. setItemClickListeners must run after the
 * adapter exists, because it hands the adapter a map from row view names to handlers. The handlers
 * start other screens by casting getContext() to Activity, so the context must be an Activity.
 */
package com.velnorel.privatization.activity.common.mycenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.d.a.r;
import com.google.gson.reflect.TypeToken;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.crm.account.AccountHomePageActivity;
import com.velnorel.privatization.activity.crm.account.ContactHomePageActivity;
import com.velnorel.privatization.activity.crm.approval.ApprovalDetailActivity;
import com.velnorel.privatization.activity.crm.approval.SendToNextApproverActivity;
import com.velnorel.privatization.activity.crm.event.EventBigImgsActivity;
import com.velnorel.privatization.activity.crm.event.EventViewGraphActivity;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.activity.crm.map.ShowAddressOnMapActivity;
import com.velnorel.privatization.activity.customizable.GenericHomePageActivity;
import com.velnorel.privatization.adapter.DynamicListViewAdapter;
import com.velnorel.privatization.adapter.EventListPhotoGridViewAdapter;
import com.velnorel.privatization.adapter.ItemClickListener;
import com.velnorel.privatization.adapter.OnGetViewListener;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.model.RelateRecordInfo;
import com.velnorel.privatization.model.privilege.Privileges;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.DateUtils;
import com.velnorel.privatization.utils.DateUtils2;
import com.velnorel.privatization.utils.FileCache;
import com.velnorel.privatization.utils.FileOpener;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.ImageLoadTask;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.StringUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.VoicePlayer;
import com.velnorel.privatization.utils.DownloadFailureCallback;
import com.velnorel.privatization.utils.DownloadProgressCallback;
import com.velnorel.privatization.utils.DownloadSuccessCallback;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.ImageLoader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.widget.BaseListPage;
import com.velnorel.privatization.widget.multimedia.AttachView;
import com.velnorel.privatization.widget.multimedia.VoiceView;
import com.velnorel.privatization.widget.quickaction.QuickActionPopup;
import com.chat.emoji.EmojiManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;

/**
 *  审批列表列表页面
 *
 */
public class ApprovalListFragment extends BaseListPage {

	/**
	 * Labels for the status popup, rebuilt on each showStatusMenu call and read back by list
	 * position when an option is picked.
	 */
	private ArrayList<String> statusOptions;
	/**
	 * The most recently parsed server page; replaced on every load, so its data holds only the
	 * latest page, not every row on screen.
	 */
	private DynamicListViewJsonEntity listEntity;
	/**
	 * Created once, in the first page's success callback, and null until that response arrives.
	 */
	protected DynamicListViewAdapter adapter;
	/**
	 * Replaced on every loadVoice call, so it always carries the icon of the clip tapped most
	 * recently.
	 */
	private ImageLoadTask voiceLoadListener;
	/**
	 * Created lazily on the first loadVoice call and reused for every later clip.
	 */
	private VoicePlayer voiceImageLoader;
	/**
	 * The rows the list shows. It starts as the first page's list, then loadApprovals clears it or
	 * appends to it and removeApproval removes from it.
	 */
	private List<Map<String, String>> dataList;
	private TextView stateView;
	/**
	 * The finished value of the last row bound; each bindItemView call overwrites it.
	 */
	private String finishedState;
	private IconDrawable iconDrawable;
	/**
	 * Holds the answer of the most recent comment-privilege check.
	 */
	private boolean hasPrivilege;
	/**
	 * Row index sent as firstResult on the next query; loadApprovals sets it from dataList before
	 * each request.
	 */
	private int resultOffset;
	/**
	 * Field names the server should return for each row, joined with "@@@". The same string goes
	 * into every query, so the first page and later pages carry the same keys.
	 */
	private String fieldNames = "approvalId@@@accountId@@@contactId@@@approverId@@@content@@@location" +
		"@@@locationData@@@voiceFileUrl@@@photoFileUrl@@@attachmentFileUrl@@@beginTime@@@endTime" +
		"@@@travelCity@@@approvalHours@@@approvalAmount@@@commentCount@@@finished@@@sharingCount@@@historyCount" +
		"@@@tags@@@createdOn@@@createdBy@@@owningUser@@@isPrivate@@@systemTypeCode@@@relateId@@@relateRecordContent";
	/**
	 * Rows asked for per page; a page with fewer rows than this marks the end of the list.
	 */
	private int pageSize = 20;
	
	/**
	 * Configures the XListView and registers this object as its listener, so pull gestures call
	 * onRefresh and onLoadMore. Blocking descendant focus keeps focusable widgets inside rows from
	 * taking focus away from the rows themselves. The super call also receives "modifiedOn", whose
	 * use lies in BaseListPage.
	 */
	public ApprovalListFragment(Context context, String entityName, String customCriteria, XListView xListView) {
		super(context, entityName, customCriteria, "modifiedOn",xListView);
		xListView.setPullLoadEnable(true);
		xListView.setPullRefreshEnable(true);
		xListView.setXListViewListener(this);
		xListView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		xListView.setFastScrollEnabled(true);
		xListView.setSelector(R.color.transparent);
		xListView.setBackgroundResource(R.color.main_viewgroup_bg);
		xListView.setDivider(null);
	}
	
	/**
	 * Starts the first-page request and returns the list view at once. The adapter is attached
	 * later, in the response callback, so the returned view stays empty until then. The request
	 * starts at offset 0 with 20 rows, and resultOffset is reset to match.
	 */
	@Override
	public View createListView() {
		RequestParams params = new RequestParams();
		resultOffset = 0;
		params.put("firstResult", String.valueOf(0));
		params.put("maxResults", String.valueOf(20));
		params.put("entityName", getEntityName());
		params.put("fieldNames",fieldNames);
		params.put("criteria", getCriteria());
		HttpUtils.sendRequest("mobileApp/queryListView", params, new JsonResponseHandler(){
			@Override
			public void onSuccess(String content) {
				LogUtils.log("attachment", content);
				// An error response shows the server message and returns, leaving adapter and
				// dataList unset.
				if (JsonUtils.hasError(content)) {
					ToastUtils.showToast(getContext(), JsonUtils.getErrorMessage(content, ""));

					return;
				} 
	
				listEntity = JsonUtils.parseListViewEntity(content);
				// 创建adapter
				OnGetViewListener listener = new OnGetViewListener(){
					@Override
					public void onGetView(int position, View v, ViewGroup parent,
							Map<String, String> targetDataMap) {
						bindItemView(v, targetDataMap);
					}
				};
				// The adapter must exist before setItemClickListeners runs, since that method
				// calls adapter.setOnItemControlClickListenerMap. The layout prefix given here is
				// the same prefix every key in that click map starts with.
				adapter = new DynamicListViewAdapter(getContext(), listEntity,"approval_fragment_item_",R.layout.approval_fragment_item,null,null, listener);
				// 设置事件监听器
				setItemClickListeners();

				// dataList takes the list object the entity returned, so later in-place changes in
				// loadApprovals and removeApproval act on that object.
				dataList = listEntity.getData();
				getListView().setAdapter(adapter);
				// Example: a first page of 12 rows is below pageSize 20, so the list shows its end
				// marker straight away.
				if (listEntity.getData().size() < pageSize) {
					getListView().showNoMoreData();
				}
			}
		});

		return getListView();
	}
	
	/**
	 * Fills one row view from its data map. Keys with a "-value" suffix hold ids, while the plain
	 * keys such as accountId, contactId, owningUser and approverId hold display text, which is why
	 * accountId and contactId are shown as names. The map must contain numeric systemTypeCode,
	 * commentCount, historyCount and sharingCount, and non-null approvalAmount, content, createdOn
	 * and finished; otherwise parsing or dereferencing throws. Most optional sections set their
	 * visibility in both branches, so they do not keep a visibility left over from an earlier bind
	 * of the same view.
	 */
	private void bindItemView(View v, Map<String, String> targetDataMap) {
		ImageView createrIcon = (ImageView)v.findViewById(R.id.approval_fragment_item_head_img);//头像
		TextView ownerName = (TextView)v.findViewById(
				R.id.approval_fragment_item_approval_OwningUser);//拥有者名称
		TextView createdOn = (TextView)v.findViewById(R.id.approval_fragment_item_createdon_tv);//创建时间

		TextView approvalType = (TextView)v.findViewById(R.id.approval_fragment_item_approval_type); //审批事件类型
		TextView approvalDesc = (TextView)v
				.findViewById(R.id.approval_fragment_item_approval_describe);//审批描述
		RelativeLayout period = (RelativeLayout)v
				.findViewById(R.id.approval_fragment_item_approval_detail); //时间和时长

		TextView beginTime = (TextView)v.findViewById(R.id.approval_fragment_item_approval_startdate);//开始时间
		TextView endTime = (TextView)v.findViewById(R.id.approval_fragment_item_approval_enddate);//结束时间
		TextView approvalHours = (TextView)v
				.findViewById(R.id.approval_fragment_item_approval_working_hours);//工作时长
		TextView travelCity = (TextView)v
				.findViewById(R.id.approval_fragment_item_approval_travel_place);//出差地点
		TextView tripCost = (TextView)v
				.findViewById(R.id.approval_fragment_item_approval_travel_cost);//出差费用

		LinearLayout cost = (LinearLayout)v
				.findViewById(R.id.approval_fragment_item_approval_expense_layout);//费用
		TextView approvalAmount = (TextView)v
				.findViewById(R.id.approval_fragment_item_approval_expense);

		LinearLayout attachGrey = (LinearLayout)v.findViewById(R.id.approval_fragment_item_attach_gridview);
		TextView quoteAmount = (TextView)v
				.findViewById(R.id.approval_fragment_item_quote_amount);

		LinearLayout voice = (LinearLayout)v.findViewById(R.id.approval_fragment_item_voice_gridview);
		GridView photoGrid = (GridView)v.findViewById(R.id.approval_fragment_item_photo_gridview);
		LinearLayout customer = (LinearLayout)v.findViewById(R.id.approval_fragment_item_customer_layout);
		TextView accountName = (TextView)v.findViewById(R.id.approval_fragment_item_customer_account);
		TextView contactName = (TextView)v.findViewById(R.id.approval_fragment_item_customer_contact);
		TextView customerSplit = (TextView)v.findViewById(R.id.approval_fragment_item_customer_split);

		LinearLayout location = (LinearLayout)v.findViewById(R.id.approval_fragment_item_location_layout);
		TextView locationTextView = (TextView)v.findViewById(R.id.approval_fragment_item_location_tv);
		LinearLayout tagLayout = (LinearLayout)v.findViewById(R.id.approval_fragment_item_tag_layout);
		TextView tagText = (TextView)v.findViewById(R.id.approval_fragment_item_tags_tv);

		//相关记录
		LinearLayout relateRecordLayout = (LinearLayout)v.findViewById(R.id.approval_fragment_item_relate_record_layout);//记录
		TextView relateRecordText = (TextView)v.findViewById(R.id.approval_fragment_item_relate_record_tv);//记录文字

		//审批人
		TextView approverText = (TextView)v.findViewById(R.id.approval_fragment_item_approver_tv);//审批人文字

		// stateView is a single field that holds the last row bound. showStatusMenu points it at
		// the tapped status view before recolouring it.
		stateView = (TextView)v
				.findViewById(R.id.approval_fragment_item_approval_state);
		ImageView more = (ImageView)v.findViewById(R.id.approval_fragment_item_more_img);
		TextView recordCount = (TextView)v
				.findViewById(R.id.approval_fragment_item_record_count);
		TextView historyCount = (TextView)v
				.findViewById(R.id.approval_fragment_item_history_count);
		TextView moreCount = (TextView)v.findViewById(R.id.approval_fragment_item_more_count);
		
		String headImg = targetDataMap.get("myAvatar");//头像
		String createDate = targetDataMap.get("createdOn");
		String approvalBeginTime = targetDataMap.get("beginTime");
		String approvalEndTime = targetDataMap.get("endTime");
		// Example: systemTypeCode "4" parses to 4, which selects the business-travel label and the
		// travel place and cost branch below.
		int SystemTypeCode = Integer.parseInt(targetDataMap.get("systemTypeCode"));
		String approvalTime = targetDataMap.get("approvalHours");
		String travelPlace = targetDataMap.get("travelCity");
		// All three read approvalAmount: it is formatted with grouping for business travel, shown
		// as sent for cost approvals, and formatted again for quote and contract approvals.
		String approvalFee = targetDataMap.get("approvalAmount").toString();
		String quote = targetDataMap.get("approvalAmount").toString();
		String approvalCost = targetDataMap.get("approvalAmount").toString();
		String photoUrls = StringUtils.normalizeDelimiter(targetDataMap.get("photoFileUrl"),
                "|||");
		String accountId = targetDataMap.get("accountId");
		String contactId = targetDataMap.get("contactId");
		String locationStr = targetDataMap.get("location");//地点
		String tags = targetDataMap.get("tags");//标签
		// Only this id decides whether the related-record section is shown; its text comes from
		// relateRecordContent.
		String relateId = targetDataMap.get("relateId-value");//相关记录
		String recordContent = targetDataMap.get("relateRecordContent");

		// The mentioned users, passed to setHighlightedText to colour each "@name" in the
		// description.
		String sharingAt = targetDataMap.get("sharingAt");
		String attachUrls = StringUtils.normalizeDelimiter(
                targetDataMap.get("attachmentFileUrl"), "|||");// 附件
		String fileSize = StringUtils.normalizeDelimiter(
                targetDataMap.get("attachmentFileSizes"), "|||");

		String voiceFile = StringUtils.normalizeDelimiter(targetDataMap.get("voiceFileUrl"),
                "|||");

		String voiceDuration = StringUtils.normalizeDelimiter(
                targetDataMap.get("voiceDurations"), "|||");

        // The state read here picks the badge text and background below. Only "-1", "1", "0" and
        // "2" are matched; any other value leaves the badge as it was.
        finishedState = targetDataMap.get("finished");

		ownerName.setText(targetDataMap.get("owningUser"));

		// The character at index 10 of createdOn is passed as the third argument, so createdOn
		// must be at least 11 characters long.
		if (createdOn != null) {
			DateUtils.setRelativeTime(createdOn, createDate, createDate
					.substring(10, 11));
		}

		// Codes 1 to 7 each pick a localized type label; any other code sets no text here.
		switch (SystemTypeCode) {
		case 1:
			approvalType.setText(LocaleStrings
					.getString("generalApproval"));
			break;
		case 2:
			approvalType.setText(LocaleStrings
					.getString("leaveApproval"));
			break;
		case 3:
			approvalType.setText(LocaleStrings
					.getString("overtimeApproval"));
			break;
		case 4:
			approvalType.setText(LocaleStrings
					.getString("businessTravelApproval"));
			break;
		case 5:
			approvalType.setText(LocaleStrings
					.getString("costApproval"));
			break;
		case 6:
			approvalType.setText(LocaleStrings
					.getString("quoteApproval"));
			break;
		case 7:
			approvalType.setText(LocaleStrings
					.getString("contractApproval"));
			break;
		}
		// Hidden before the type checks, so tripCost can only reappear in the business-travel
		// branch.
		tripCost.setVisibility(View.GONE);
		// 审批描述
		String approvalDescription = targetDataMap.get("content").trim();
		// setHighlightedText below sets the text again, from the untrimmed content, with mention
		// colouring and emoji.
		approvalDesc.setText(approvalDescription);
		setHighlightedText(approvalDesc, targetDataMap.get("content"),
				sharingAt);

		if (finishedState.equals("-1")) {
			stateView.setText(LocaleStrings
					.getString("auditRefuse"));
			stateView
					.setBackgroundResource(R.drawable.approval_fragment_item_approval_refuse_bg);
		} else if (finishedState.equals("1")) {
			stateView.setText(LocaleStrings
					.getString("auditAgree"));
			stateView
					.setBackgroundResource(R.drawable.approval_fragment_item_approval_agree_bg);
		} else if (finishedState.equals("0")) {
			stateView.setText(LocaleStrings
					.getString("toBeAudited"));
			stateView
					.setBackgroundResource(R.drawable.approval_fragment_item_approval_pending_bg);
		} else if (finishedState.equals("2")) {
			stateView.setText(LocaleStrings
					.getString("auditCancelle"));
			stateView
					.setBackgroundResource(R.drawable.approval_fragment_item_approval_cancel_bg);
		}

		// Leave, overtime and business travel (types 2, 3 and 4) share the begin/end period row;
		// every other type hides it in the else branch.
		if (SystemTypeCode == 2
				|| SystemTypeCode == 3 // 请假、加班、出差 有相同的时间格式
				|| SystemTypeCode == 4) {
			// If either time is missing, period is hidden.
			if (approvalBeginTime != null && !"".equals(approvalBeginTime)
					&& approvalEndTime != null && !"".equals(approvalEndTime)) {
				period.setVisibility(View.VISIBLE);

				// 开始时间和结束时间的上下午
				String beginTimeAfter = approvalBeginTime.substring(10, 11);
				// Both times must be at least 11 characters long, because the character at index
				// 10 is cut from each and passed on to setRelativeTime.
				String endTimeAfter = approvalEndTime.substring(10, 11);

				// 设置开始时间和结束时间
				DateUtils.setRelativeTime(beginTime, approvalBeginTime,
						beginTimeAfter);
				DateUtils.setRelativeTime(endTime, approvalEndTime,
						endTimeAfter);
			} else {
				period.setVisibility(View.GONE);
			}

			// Leave shows hours with a "-" sign and overtime with a "+" sign. An empty value makes
			// the hours view INVISIBLE, not GONE, so it still takes its space in the layout.
			if (SystemTypeCode == 2) { // 请假
				travelCity.setVisibility(View.GONE);
				tripCost.setVisibility(View.GONE);

				if (approvalTime == null || "".equals(approvalTime)) {
					approvalHours.setVisibility(View.INVISIBLE);
				} else {
					approvalHours.setVisibility(View.VISIBLE);
					approvalHours.setText("-" + approvalTime
							+ LocaleStrings.getString("hourUnit"));// 工作时长
				}
			} else if (SystemTypeCode == 3) { // 加班
				travelCity.setVisibility(View.GONE);
				tripCost.setVisibility(View.GONE);

				if (approvalTime == null || "".equals(approvalTime)) {
					approvalHours.setVisibility(View.INVISIBLE);
				} else {
					approvalHours.setVisibility(View.VISIBLE);
					approvalHours.setText("+" + approvalTime
							+ LocaleStrings.getString("hourUnit"));// 加班时长
				}
			} else if (SystemTypeCode == 4) { // 出差
				// Business travel shows place and cost instead of hours. Three cases are handled:
				// place only, fee only, or both. When neither is set no branch runs, tripCost
				// stays hidden from the earlier reset and travelCity keeps the visibility it had.
				approvalHours.setVisibility(View.GONE);

				if (travelPlace != null 
						&& !("".equals(travelPlace))
						&& (approvalFee == null || ""
								.equals(approvalFee))) {
					travelCity.setVisibility(View.VISIBLE);
					
					travelCity.setText(travelPlace);
				} else if (approvalFee != null
						&& !("".equals(approvalFee))
						&& (travelPlace==null
								|| "".equals(travelPlace))) {
					tripCost.setVisibility(View.VISIBLE);
					
					// Example: a fee of "2500.5" becomes "2,500.5" before the currency prefix and
					// the localized unit are added.
					tripCost.setText("出差费用: ￥"
                            + formatAmount(approvalFee) + " "
                            + LocaleStrings.getString("yuan"));
				} else if (travelPlace != null
						&& !("".equals(travelPlace))
						&& approvalFee != null
						&& !("".equals(approvalFee))) {
					travelCity.setVisibility(View.VISIBLE);
					tripCost.setVisibility(View.VISIBLE);
					
					travelCity.setText(travelPlace);
					tripCost.setText("出差费用: ￥  "
                            + formatAmount(approvalFee) + " "
                            + LocaleStrings.getString("yuan"));
				}
			}
		} else {
			period.setVisibility(View.GONE);
		}

		// Cost approvals show the amount exactly as the server sent it, without thousands
		// grouping.
		if (SystemTypeCode == 5) { // 费用
			if (approvalCost != null && !("".equals(approvalCost))) {
				cost.setVisibility(View.VISIBLE);

				approvalAmount.setText(approvalCost);
			} else {
				cost.setVisibility(View.GONE);
			}
		} else {
			cost.setVisibility(View.GONE);
		}

		/*
		 * 附件
		 */

		// 判断附件数组和附件大小数组不为null时，添加视图在布局

		if (attachUrls == null || "".equals(attachUrls)
				|| fileSize == null || "".equals(fileSize)) {
			// The URL list and the size list must both be non-empty for the section to show; the
			// sizes are matched to the URLs by position.
			attachGrey.setVisibility(View.GONE);
		} else {
			attachGrey.setVisibility(View.VISIBLE);

			addAttachmentViews(attachUrls.split(FileDownloader.SEPARATOR),
					fileSize.split(FileDownloader.SEPARATOR),
                    attachGrey);
		}

		/*
		 * 报价
		 */
		if (SystemTypeCode == 6 // 报价
				|| SystemTypeCode == 7) { // 合同
			// Quote and contract approvals share one amount line, built with the same formatAmount
			// grouping as the travel fee.
			if (quote != null && !("".equals(quote))) {
				quoteAmount.setVisibility(View.VISIBLE);
				quoteAmount.setText("￥: " + formatAmount(quote) + " "
						+ LocaleStrings.getString("yuan"));
			} else {
				quoteAmount.setVisibility(View.GONE);
			}
		} else {
			quoteAmount.setVisibility(View.GONE);
		}

		/*
		 * 客户
		 */
		if ((!("".equals(accountId)) && accountId != null)
				|| (!("".equals(contactId)) && contactId != null)) {
			// Example: an account name with an empty contact shows only the account; a contact
			// with an empty account shows only the contact; both set show both with the separator
			// view between them.
			customer.setVisibility(View.VISIBLE);
			if (((!("".equals(accountId)) && accountId != null))
					&& (("".equals(contactId) || contactId == null))) {
				accountName.setVisibility(View.VISIBLE);
				contactName.setVisibility(View.GONE);
				customerSplit.setVisibility(View.GONE);

				accountName.setText(accountId);
			} else if (((!("".equals(contactId)) && contactId != null))
					&& (("".equals(accountId) || accountId == null))) {
				accountName.setVisibility(View.GONE);
				contactName.setVisibility(View.VISIBLE);
				customerSplit.setVisibility(View.GONE);

				contactName.setText(contactId);
			} else if (!("".equals(contactId)) && contactId != null
					&& !("".equals(accountId)) && accountId != null) {
				accountName.setVisibility(View.VISIBLE);
				contactName.setVisibility(View.VISIBLE);
				customerSplit.setVisibility(View.VISIBLE);

				accountName.setText(accountId);
				contactName.setText(contactId);
			}
		} else {
			customer.setVisibility(View.GONE);
		}
		/*
		 * 地点
		 */
		if (locationStr == null || "".equals(locationStr)) {
			location.setVisibility(View.GONE);
		} else {
			location.setVisibility(View.VISIBLE);
			locationTextView.setText(locationStr);
		}
		/*
		 * 标签
		 */
		if (tags == null || "".equals(tags)) {
			tagLayout.setVisibility(View.GONE);
		} else {
			tagLayout.setVisibility(View.VISIBLE);
			tagText.setText(tags);
		}
		
		
		/*
		 * 相关记录
		 */
		if (relateId == null || "".equals(relateId)) {
			relateRecordLayout.setVisibility(View.GONE);
		} else {
			relateRecordLayout.setVisibility(View.VISIBLE);
			// recordContent must be non-null whenever relateId is set; each ":::" inside it is
			// shown as " - ".
			relateRecordText.setText(recordContent.replace(":::", " - "));
		}
		
		/*
		 * 审批人
		 */
		approverText.setText(targetDataMap.get("approverId"));

		
		/*
		 * 图片
		 */
		// 判断图片数组不为null时，添加视图在布局

		if ((photoUrls != null) && !"".equals(photoUrls)) {
			photoGrid.setVisibility(View.VISIBLE);
			// The grid is given the split URL array; the same array is later passed whole to the
			// big-image viewer.
			setPhotoGrid(photoUrls.split(FileDownloader.SEPARATOR), photoGrid);
		} else {
			photoGrid.setVisibility(View.GONE);
		}

		/*
		 * 语音
		 */
		// 判断语音数组和语音时间数组不为null时，添加视图在布局
		if (voiceFile == null || "".equals(voiceFile) || voiceDuration == null || "".equals(voiceDuration)) {
			voice.setVisibility(View.GONE);
		} else {
			voice.setVisibility(View.VISIBLE);
			// Voice URLs and durations are paired by index, so the duration list must be at least
			// as long as the URL list.
			addVoiceViews(voiceFile.split(FileDownloader.SEPARATOR),
					voiceDuration
							.split(FileDownloader.SEPARATOR),
                    voice);
		}

		/*
		 * 底部区域 共享
		 */
		setIconDrawable(more, Iconify.IconValue.fa_share_alt,
				R.color.third_dark_gray, 24, 122);
		
		// The record counter shows comments plus history. Example: 3 comments and 2 history
		// entries show 5 there, while the history counter shows 2.
		int commentCount = Integer.parseInt(targetDataMap.get("commentCount"));
		int historyCountValue = Integer.parseInt(targetDataMap.get("historyCount"));
		setCountText(commentCount + historyCountValue, recordCount);
		// sharingCount feeds the counter beside the share icon set just above.
		setCountText(Integer.parseInt(targetDataMap.get("sharingCount")),
				moreCount);
		setCountText(historyCountValue, historyCount);
		
		/*
		 * 加载头像
		 */
		loadAvatar(headImg, createrIcon);

	}

	/**
	 * 加载头像
	 * 
	 * @param url
	 *            头像地址
	 * @param view
	 *            控件名称
	 */
	private void loadAvatar(String url, ImageView view) {
		// A null or empty url goes through the r builder chain with default_avatar; otherwise
		// ImageLoader.display is given default_avatar for both of its drawable arguments.
		if (url == null || "".equals(url)) {
			r.a(this.getContext())
					.a(R.drawable.default_avatar)
					.a(R.drawable.default_avatar)
					.b(R.drawable.default_avatar).a(view);
		} else {
			ImageLoader.display(getContext(), view, url,
                    R.drawable.default_avatar,
                    R.drawable.default_avatar);
		}
	}

	/**
	 * 显示计数TextView
	 */
	private void setCountText(int count, TextView textView) {
		// Concatenating with "" turns the int into text; TextView.setText(int) would instead treat
		// the number as a string resource id.
		textView.setText("" + count);
	}

	/**
	 * 启动审批详情页面
	 */
	private void openApprovalDetail(String approvalParam, String approvalId,
			int approvalType, Map<String, String> targetDataMap) {

		// approvalParam tells ApprovalDetailActivity which part to open with, and the comment and
		// sharing counts are passed on as the raw strings from the row. The screen is started for
		// result with request code 1103, so the result goes to the hosting Activity.
		Intent intent = new Intent();
		intent.setClass(this.getContext(), ApprovalDetailActivity.class);
		intent.putExtra("approvalId", approvalId);
		intent.putExtra("approvalType", approvalType);
		intent.putExtra("approvalParam", approvalParam);
		intent.putExtra("commentCount", targetDataMap.get("commentCount"));
		intent.putExtra("sharingCount", targetDataMap.get("sharingCount"));

		((Activity) this.getContext()).startActivityForResult(intent, 1103);
		((Activity) this.getContext()).overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);
	}

	// 回复或转播、评论、触发到详情页面
	private void setItemClickListeners() {

		// Keys are view names, all starting with the "approval_fragment_item_" prefix given to the
		// adapter; each handler reads what it needs from the targetDataMap it is given.
		Map<String, ItemClickListener> listClicks = new HashMap<String, ItemClickListener>();

		// 地点
		ItemClickListener locationClick = new ItemClickListener() {
			public void onClick(View view, Map<String, String> targetDataMap) {
				String locationData = targetDataMap.get("locationData");
				String accountName = targetDataMap.get("accountId");
				// locationData holds longitude then latitude, separated by a comma: "120.5,30.25"
				// gives longitude 120.5 and latitude 30.25. Empty data makes the tap do nothing;
				// data without a comma throws on index 1.
				if (locationData != null && !locationData.equals("")) {
					String longitude = locationData.split(",")[0];
					String latitude = locationData.split(",")[1];

					Intent intent = new Intent(getContext(),
							ShowAddressOnMapActivity.class);
					intent.putExtra("longitude", Float.valueOf(longitude));
					intent.putExtra("latitude", Float.valueOf(latitude));
					intent.putExtra("accountName", accountName);
					intent.putExtra("searchType", "CoordinateSearch");

					((Activity) getContext()).startActivity(intent);
					ActivityTransition.applyEnterAnimation((Activity) getContext());
				}

			}
		};

		// 客户
		ItemClickListener accountClick = new ItemClickListener() {
			public void onClick(View view, Map<String, String> targetDataMap) {

				// The "-value" key gives the account id to open, and the plain key gives the name
				// shown on the account page.
				String accountId = targetDataMap.get("accountId-value");
				String accountName = targetDataMap.get("accountId");

				Intent intent = new Intent(getContext(), AccountHomePageActivity.class);
				intent.putExtra("accountId", accountId);
				intent.putExtra("accountName", accountName);
				((Activity) getContext()).startActivity(intent);
				ActivityTransition.applyEnterAnimation((Activity) getContext());

			}
		};

		ItemClickListener contactClick = new ItemClickListener() {
			public void onClick(View view, Map<String, String> targetDataMap) {

				String accountId = targetDataMap.get("accountId-value");

				String contactId = targetDataMap.get("contactId-value");
				String contactName = targetDataMap.get("contactId");
				String accountName = targetDataMap.get("accountId");

				Intent intent = new Intent(getContext(), ContactHomePageActivity.class);
				intent.putExtra("accountId", accountId);
				intent.putExtra("accountName", accountName);
				intent.putExtra("contactId", contactId);
				intent.putExtra("contactName", contactName);
				((Activity) getContext()).startActivity(intent);
				ActivityTransition.applyEnterAnimation((Activity) getContext());

			}
		};

		// 头像
		ItemClickListener ownerNameClick = new ItemClickListener() {
			public void onClick(View view, Map<String, String> targetDataMap) {

				// The owner's id comes from the "-value" key; the plain owningUser key holds the
				// name shown in the row.
				String myId = targetDataMap.get("owningUser-value");

				openUserHomePage(myId);
			}
		};

		// 审批详情
		ItemClickListener approvalDetail = new ItemClickListener() {
			public void onClick(View v, Map<String, String> targetDataMap) {

				// A tap anywhere on the row opens the detail screen in its plain detail mode.
				String approvalId = targetDataMap.get("approvalId");
				// 系统的审批类型代码
				int approvalType = Integer.parseInt(targetDataMap.get("systemTypeCode"));

				openApprovalDetail("ApprovalDetailMsgParam", approvalId,
						approvalType, targetDataMap);
			}
		};

		// 审批人
		ItemClickListener approverClick = new ItemClickListener() {
			public void onClick(View view, Map<String, String> targetDataMap) {

				String myId = targetDataMap.get("approverId-value");

				openUserHomePage(myId);
			}
		};

		// 相关记录
		ItemClickListener relateRecordClick  = new ItemClickListener() {

			@Override
			public void onClick(View view, Map<String, String> targetDataMap) {
				openRelatedRecord(targetDataMap);
			}
		};
		
		// 评论
		ItemClickListener approvalCommentClick = new ItemClickListener() {

			// Comment access is checked with the server on each tap, before anything opens. The
			// answer arrives asynchronously, so the comment screen is opened only from the
			// callback.
			public void onClick(View view, final Map<String, String> targetDataMap) {

				// 检查评论权限
				List<Integer> pCodeList = new ArrayList<Integer>();
				pCodeList.add(Privileges.ALLOW_COMMENT.getCode());
				RequestParams params = new RequestParams();
				params.put("pCodeList", JsonUtils.toJson(pCodeList));
				params.put("objectId", targetDataMap.get("approvalId"));
				HttpUtils.sendRequest("mobileApp/checkPrivilegesOn", params,
						new JsonResponseHandler() {

							@Override
							public void onSuccess(String content) {
								Map<Integer, Boolean> resultMap = JsonUtils
										.fromJson(content,
												new TypeToken<Map<Integer, Boolean>>() {
												});

								// The answer is read under key 307 of the returned map and stored
								// in hasPrivilege before it is tested.
								hasPrivilege = resultMap.get(307);
								if (hasPrivilege) {
									String approvalId = targetDataMap
											.get("approvalId");
									// 系统的审批类型代码
									int approvalType = Integer
											.parseInt(targetDataMap
													.get("systemTypeCode"));

									openApprovalDetail("approvalCommentParam",
											approvalId, approvalType,
											targetDataMap);
								} else {
									Toast.makeText(
											getContext(),
											LocaleStrings
													.getString("noPrivilegeOperation"),
											Toast.LENGTH_SHORT).show();
								}
							}
						});
			}
		};

		// 历史
		ItemClickListener approvalHistoryClick = new ItemClickListener() {
			public void onClick(View view, Map<String, String> targetDataMap) {

				// History and share taps open the same detail screen as a row tap, differing only
				// in the approvalParam string.
				String approvalId = targetDataMap.get("approvalId");
				// 系统的审批类型代码
				int approvalType = Integer.parseInt(targetDataMap.get("systemTypeCode"));

				openApprovalDetail("approvalHistoryParam", approvalId,
						approvalType, targetDataMap);
			}
		};

		// 共享
		ItemClickListener approvalShareClick = new ItemClickListener() {
			public void onClick(View view, Map<String, String> targetDataMap) {

				String approvalId = targetDataMap.get("approvalId");
				// 系统的审批类型代码
				int approvalType = Integer.parseInt(targetDataMap.get("systemTypeCode"));

				openApprovalDetail("approvalShareParam", approvalId,
						approvalType, targetDataMap);
			}
		};

		// 触发状态
		ItemClickListener stateClick = new ItemClickListener() {
			// Only the row's approver may change its status. Example trace: finished "1" or "-1"
			// shows the completed toast, "2" shows the cancelled toast, and any other value such
			// as "0" opens the status menu on the tapped view.
			public void onClick(View view, Map<String, String> targetDataMap) {

				String approvalId = targetDataMap.get("approvalId");
				// 只有审批人可以操作审批状态
				if (targetDataMap.get("approverId-value").equals(
						WiseApplication.getUserId())) {

					if (!(targetDataMap.get("finished").equals("1"))
							&& !(targetDataMap.get("finished").equals("-1"))) {
						if (targetDataMap.get("finished").equals("2")) {
							Toast.makeText(
									getContext(),
									LocaleStrings
											.getString("approvalHadBeenCancelled"),
									Toast.LENGTH_SHORT).show();
						} else {
							showStatusMenu(approvalId, view);
						}
					} else {
						Toast.makeText(
								getContext(),
								LocaleStrings
										.getString("approvalHadBeenCompleted"),
								Toast.LENGTH_SHORT).show();
					}

				} else {
					Toast.makeText(getContext(),
							LocaleStrings
									.getString("noPrivilegeOperation"),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		// The related-record handler is registered under both the layout and its text view below,
		// so a tap on either opens the record.
		listClicks.put("approval_fragment_item_location_layout", locationClick);
		listClicks.put("approval_fragment_item_approver_tv", approverClick);
		listClicks.put("approval_fragment_item_history_layout",
				approvalHistoryClick);
		listClicks.put("approval_fragment_item_customer_account", accountClick);
		listClicks.put("approval_fragment_item_customer_contact", contactClick);
		listClicks.put("approval_fragment_item_head_img", ownerNameClick);
		listClicks.put("approval_fragment_item_record_layout",
				approvalCommentClick);
		listClicks.put("approval_fragment_item_more_layout",
				approvalShareClick);
		listClicks.put("approval_fragment_item_layout", approvalDetail);
		listClicks.put("approval_fragment_item_approval_state", stateClick);
		listClicks.put("approval_fragment_item_relate_record_layout", relateRecordClick);
		listClicks.put("approval_fragment_item_relate_record_tv", relateRecordClick);

		// The adapter keeps this map and dispatches taps on the named row views to these handlers.
		adapter.setOnItemControlClickListenerMap(listClicks);

	}

	// 跳转用户主页
	private void openUserHomePage(String myId) {

		// Used by the owner, approver and related-user handlers; the id is passed as the "userId"
		// extra.
		Intent intent = new Intent(getContext(), MyHomePageActivity.class);
		intent.putExtra("userId", myId);
		((Activity) getContext()).startActivity(intent);
		ActivityTransition.applyEnterAnimation((Activity) getContext());
	}

	// 打开所关联的记录
	protected void openRelatedRecord(Map<String, String> targetDataMap) {

		// Asks the server what kind of record relateId points at, then routes on the prefix of the
		// returned entityId. Example: an entityId starting with "003-" opens the contact page with
		// relateId as contactId and the account fields from the answer. Prefixes that match no
		// branch fall through to the generic page, given the entity name.
		final String relateId = targetDataMap.get("relateId-value");
		RequestParams params = new RequestParams();
		params.put("relateId", relateId);
		HttpUtils.sendRequest("mobileApp/getRelateRecordInfo", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String content) {
						LogUtils.d("AsyncHttpClient", content);

						if (JsonUtils.hasError(content)) {
							ToastUtils.showToast(getContext(),
									JsonUtils.getErrorMessage(content, ""));

							return;
						}

						RelateRecordInfo relateRecordInfo = JsonUtils
								.fromJson(content,
										new TypeToken<RelateRecordInfo>() {
										});

						// A missing or deleted record only shows a toast; no screen opens.
						if (!relateRecordInfo.getHasRecord()) {
							ToastUtils.showToast(getContext(), LocaleStrings.getString("recordNotExistOrDelete"));
						} else {
							if (relateRecordInfo.getEntityId().startsWith("002-")) {
								// 启动客户
								Intent intent = new Intent(getContext(),
										AccountHomePageActivity.class);
								intent.putExtra("accountId", relateId);
								intent.putExtra("accountName",
										relateRecordInfo.getAccountName());
								((Activity) getContext()).startActivity(intent);
								ActivityTransition.applyEnterAnimation((Activity) getContext());
							} else if (relateRecordInfo.getEntityId().startsWith("003-")) {
								// 启动联系人
								Intent intent = new Intent(getContext(),
										ContactHomePageActivity.class);
								intent.putExtra("accountId",
										relateRecordInfo.getAccountId());
								intent.putExtra("accountName",
										relateRecordInfo.getAccountName());
								intent.putExtra("contactId", relateId);
								intent.putExtra("contactName",
										relateRecordInfo.getContactName());
								((Activity) getContext()).startActivity(intent);
								ActivityTransition
										.applyEnterAnimation((Activity) getContext());
							} else if (relateRecordInfo.getEntityId().startsWith("004-")) {
								// 启动活动
								Intent intent = new Intent();
								intent.setClass(getContext(),
										EventViewGraphActivity.class);
								intent.putExtra("activityId", relateId);
								intent.putExtra("systemType",
										relateRecordInfo.getSystemType());
								intent.putExtra("eventMsgParam",
										"eventMsgParam");
								((Activity) getContext()).startActivity(intent);
							} else if (relateRecordInfo.getEntityId().startsWith("011-")) {
								// 启动审批详情
								Intent intent = new Intent(getContext(),
										ApprovalDetailActivity.class);
								intent.putExtra("approvalId", relateId);
								intent.putExtra("approvalParam",
										"ApprovalDetailMsgParam");
								((Activity) getContext()).startActivity(intent);
							} else if (relateRecordInfo.getEntityId().startsWith("027-")) {
								// 启动个人主页
								openUserHomePage(relateId);
							} else {
								Intent intent = new Intent(
										(Activity) getContext(),
										GenericHomePageActivity.class);
								intent.putExtra("entityName",
										relateRecordInfo.getEntity());
								intent.putExtra("entityId", relateId);
								((Activity) getContext()).startActivity(intent);
							}
						}
					}

				});

	}

	/**
	 * Shows agree, refuse and reconsideration options on the tapped status view. Picking one
	 * recolours that view at once and starts SendToNextApproverActivity for result with request
	 * code 2008, passing "agree", "refuse" or "wait". The badge is changed here, before the next
	 * screen returns anything.
	 */
	public void showStatusMenu(final String approvalId, final View v) {
		statusOptions = new ArrayList<String>();
		statusOptions.add(LocaleStrings
				.getString("approval.status.agree"));
		statusOptions.add(LocaleStrings
				.getString("approval.status.refuse"));
		statusOptions.add(LocaleStrings
				.getString("approval.status.reconsideration"));
		QuickActionPopup.show(v.getContext(), v, statusOptions, null,
				new com.popup.menu.listener.ItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view,
							int position, long id) {

						stateView = (TextView) v;
						// The pick is matched by its localized label, so the three options must
						// have distinct texts for each branch to be reachable.
						String Suggest = statusOptions.get(position);
						if (Suggest.equals(LocaleStrings
								.getString("approval.status.agree"))) {
							stateView.setText(LocaleStrings
									.getString("auditAgree"));
							stateView
									.setBackgroundResource(R.drawable.approval_fragment_item_approval_agree_bg);
							Intent intent = new Intent();
							intent.setClass(getContext(),
									SendToNextApproverActivity.class);
							intent.putExtra("approvalId", approvalId);
							intent.putExtra("suggest", "agree");

							((Activity) getContext()).startActivityForResult(intent,
									2008);

						} else if (Suggest
								.equals(LocaleStrings
										.getString("approval.status.refuse"))) {
							stateView.setText(LocaleStrings
									.getString("auditRefuse"));
							stateView
									.setBackgroundResource(R.drawable.approval_fragment_item_approval_refuse_bg);
							Intent intent = new Intent();
							intent.setClass(getContext(),
									SendToNextApproverActivity.class);
							intent.putExtra("approvalId", approvalId);
							intent.putExtra("suggest", "refuse");

							((Activity) getContext()).startActivityForResult(intent,
									2008);

						} else if (Suggest
								.equals(LocaleStrings
										.getString("approval.status.reconsideration"))) {
							stateView.setText(LocaleStrings
									.getString("toBeAudited"));
							stateView
									.setBackgroundResource(R.drawable.approval_fragment_item_approval_pending_bg);

							Intent intent = new Intent();
							intent.setClass(getContext(),
									SendToNextApproverActivity.class);
							intent.putExtra("approvalId", approvalId);
							intent.putExtra("suggest", "wait");
							((Activity) getContext()).startActivityForResult(intent,
									2008);

						}
					}
				});
	}
	
	private void setHighlightedText(TextView tv, String language,
			String mentionedUsers) {
		// @第一个高亮人处name
		if (mentionedUsers != null && !"".equals(mentionedUsers)) {

			SparseArray<String> selectStr = new SparseArray<String>();

			// 按照mentionedUsers截取相应的字符串
			String mentionedUsersChange = mentionedUsers.replace(",",
					"");
			// Commas and spaces are removed first, so splitting on "@" yields bare names, with an
			// empty first element when the list starts with "@".
			String mentionedUsersNoSpace = mentionedUsersChange.replace(
					" ", "");
			String[] users = mentionedUsersNoSpace.split("@");

			// The lazy match stops at the first space, so a name is captured only when a space
			// follows it; a mention at the very end of the text with no trailing space is not
			// coloured.
			Pattern p = Pattern.compile("@(.*?) "); // 用于查找以@开头，空格结尾的字符串
			Matcher m = p.matcher(language);

			// 遍历编辑框中的内容，把所有查到的信息全部保存
			while (m.find()) {
				String user = m.group(1);

				if (LocaleStrings.getString("wholeCompany")
						.equals(user)) {
					// The whole-company mention is coloured at its first "@" occurrence and skips
					// the user loop.
					selectStr.put(
							language.indexOf("@"
									+ LocaleStrings
											.getString("wholeCompany")),
							"@"
									+ LocaleStrings
											.getString("wholeCompany") + " ");
					continue;
				}

				for (int i = 0; i < users.length; i++) {
					if (users[i].equals(user)) {
						// The key is indexOf, the first occurrence of that name, so repeated
						// mentions of one user share a key; SparseArray keeps one entry per key,
						// and only the first occurrence is coloured.
						selectStr.put(
								language.indexOf("@" + users[i]), "@"
										+ users[i] + " ");
					}
				}
			}

			// 表情
			SpannableStringBuilder builder = EmojiManager.getInstance()
					.parseEmoji(this.getContext(), tv, language);

			// 对取到的信息进行变色处理
			for (int i = 0; i < selectStr.size(); i++) {
				int key = selectStr.keyAt(i);
				// The span length is that of the stored "@name " string, so the trailing space is
				// coloured too.
				builder.setSpan(new ForegroundColorSpan(getContext()
						.getResources().getColor(R.color.home_blue)),
						key, key + selectStr.get(key, "").length(),
						Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			tv.setText(builder);
		} else {

			// Without mentions, only emoji parsing is applied to the text.
			tv.setText(EmojiManager.getInstance().parseEmoji(getContext(), tv, language));
		}
	}
	
	/**
	 * Groups the integer part in threes by reversing it, cutting it and reversing it back; the
	 * fractional part is set aside and reattached. Example "11113.2": decimal ".2", integer
	 * "11113", reversed "31111", cut into "311," and "11", reversed back to "11,113", result
	 * "11,113.2".
	 */
	private String formatAmount(String quote) {
		String decimal = "";
		// 如果有小数，进行小数点后面数的保留
		int decimalStart = quote.indexOf(".");
		// With "> 0", a leading dot such as ".5" is not split off; it goes through both reversals
		// and comes out unchanged.
		if (decimalStart > 0) {
			decimal = quote.substring(decimalStart, quote.length()); // 11,113.2
																		// --->.2
			quote = quote.replace(decimal, ""); // 11,113.2 ---> 11,113
		}

		quote = reverseString(quote);

		// 三位三位分开
		String result = "";
		for (int i = 0; i < quote.length(); i++) {
			// When the previous cut ended exactly at the end, this pass appends an empty tail
			// after a trailing comma. Example "123456": reversed "654321" gives "654,321," and the
			// next pass adds nothing.
			if (i * 3 + 3 > quote.length()) {
				result += quote.substring(i * 3, quote.length());
				break;
			}
			result += quote.substring(i * 3, i * 3 + 3) + ",";
		}

		// Drops that trailing comma, so "654,321," becomes "654,321" and reverses to "123,456".
		if (result.endsWith(",")) {
			result = result.substring(0, result.length() - 1);
		}
		result = reverseString(result) + decimal;

		return result;
	}
	/**
	 * Reverses character by character; formatAmount calls it twice so that grouping starts from
	 * the right-hand end.
	 */
	private String reverseString(String quote) {
		char[] inChars = quote.toCharArray();

		StringBuffer sb = new StringBuffer();
		for (int i = inChars.length - 1; i >= 0; i--) {
			sb = sb.append(inChars[i]);
		}
		return sb.toString();
	}
	
	/**
	 * 添加语音View
	 * 
	 * @param voiceUrls
	 *            语音url数组
	 * @param voiceDurations
	 *            语音时间数组
	 * @param voice
	 *            父容器
	 */
	private void addVoiceViews(String[] voiceUrls, String[] voiceDurations,
			LinearLayout voice) {
		// Clearing first keeps a rebound row from stacking its old clips next to the new ones.
		if (voice != null) {
			voice.removeAllViews();
		}

		for (int i = 0; i < voiceUrls.length; i++) {
			final VoiceView voiceView = new VoiceView(getContext());
			voiceView.setVoiceDuration(voiceDurations[i]);
			voiceView.setVoiceUrl(voiceUrls[i]);

			voiceView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The URL and icon are read from the clicked VoiceView when it is tapped, so
					// each view plays its own clip.
					loadVoice(voiceView.getVoiceUrl(), voiceView.getIconImg());
				}
			});
			voice.addView(voiceView);
		}
	}
	
	/**
	 * 加载语音
	 * 
	 * @param url
	 *            语音url
	 * @param playIconImg
	 *            语音播放图标
	 */
	private void loadVoice(String url, ImageView playIconImg) {

		// 去本地查找语音
		String localPath = FileCache.getLocalFilePath("tempVoice", url);

		// The VoicePlayer is built with the icon of the first clip played and then reused; the new
		// ImageLoadTask of each call carries the icon of the clip being played now.
		if (voiceImageLoader == null) {
			voiceImageLoader = new VoicePlayer(playIconImg);
		}

		voiceLoadListener = new ImageLoadTask(playIconImg);

		// A file already cached under "tempVoice" plays at once. Otherwise the clip is downloaded
		// into that folder and played from the stored path once the download succeeds; no failure
		// or progress callback is passed.
		if (localPath != null) {
			voiceImageLoader.play(localPath, voiceLoadListener);
		} else {
			// 去远程服务器查找语音
			FileDownloader.download(getContext(), url, "tempVoice", null,
					new DownloadSuccessCallback() {
						@Override
						public void onSuccess(byte[] data, String storedPath) {
							voiceImageLoader.play(storedPath, voiceLoadListener);
						}
					}, null, null, false, null);
		}

	}
	
	/**
	 * 设置图片grid
	 * 
	 * @param photUrls
	 *            图片url数组
	 * @param photoGrid
	 *            图片容器
	 */
	private void setPhotoGrid(final String[] photUrls, GridView photoGrid) {
		// The grid gets a new adapter on every bind, built from the row's own URLs.
		photoGrid.setAdapter(new EventListPhotoGridViewAdapter(getContext(), photUrls));
		photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// The viewer gets the whole URL array and the tapped index, so it opens on that
				// photo.
				Intent intent = new Intent(getContext(), EventBigImgsActivity.class);
				intent.putExtra("position", position);
				intent.putExtra("photoUrls", photUrls);

				getContext().startActivity(intent);
			}
		});

	}
	
	/**
	 * 添加附件Views
	 * 
	 * @param attachmentUrls
	 *            附件url数组
	 * @param attachmentSiezes
	 *            附件大小数组
	 * @param attachGrey
	 *            父容器
	 */
	private void addAttachmentViews(String[] attachmentUrls,
			String[] attachmentSiezes, LinearLayout attachGrey) {
		if (attachGrey != null) {
			// Clearing first keeps a rebound row from stacking its old attachments next to the new
			// ones.
			attachGrey.removeAllViews();
		}

		for (int i = 0; i < attachmentUrls.length; i++) {
			final AttachView attachView = new AttachView(getContext());
			attachView.setAttachUrl(attachmentUrls[i]);
			// Each size must parse as a long and line up by index with its URL.
			attachView.setFileSize(Long.parseLong(attachmentSiezes[i]));

			attachView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The URL is read back from the clicked AttachView, so each view fetches its
					// own file.
					downloadAttachment(((AttachView) v).getAttachUrl());
				}
			});

			attachGrey.addView(attachView);
		}
	}
	
	/**
	 * 下载附件，打开附件
	 * 
	 * @param url
	 *            附件url
	 */
	private void downloadAttachment(String url) {
		// 去远程服务器查找附件
		
		FileDownloader.download(getContext(), url, "tempAttachment", null,
				new DownloadSuccessCallback() {
					// Unlike loadVoice, no local-cache lookup is made; the download is requested
					// on every tap. Success opens the stored file, failure shows a toast.
					@Override
					public void onSuccess(byte[] data, String storedPath) {
						openFile(storedPath, true);
					}
				}, new DownloadFailureCallback() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						ToastUtils.showToast(
								getContext(),
								LocaleStrings
										.getString("fileDownloadFailed"));
					}
				}, new DownloadProgressCallback() {
					// Progress updates are received and ignored.
					@Override
					public void onProgress(int progress, int max) {
					}
				}, false, null);

	}
	
	/**
	 * 打开文件
	 * 
	 * @param localPath
	 *            本地路径
	 * @param isFileStored
	 *            文件是否已存入本地硬盘
	 */
	private void openFile(String localPath, boolean isFileStored) {
		FileOpener fo = new FileOpener(getContext());
		// true marks the file as already stored on the device, since it comes from a finished
		// download.
		fo.openFile(getContext(), localPath, isFileStored);
	}
	
	/**
	 * 设置图标drawable
	 * 
	 * @param view
	 *            显示图标的控件
	 */
	private void setIconDrawable(ImageView view, Iconify.IconValue iconName,
			int color, int size, int transparency) {
		// The size is in dp and the alpha is on the 0–255 scale, so 122 is a little under half
		// opaque. The field is overwritten on each call.
		iconDrawable = new IconDrawable(getContext(), iconName);
		iconDrawable.colorRes(color).sizeDp(size).setAlpha(transparency);
		view.setImageDrawable(iconDrawable);
	}
	
	/**
	 * Runs the base removal first, then removes the first row with this approvalId from dataList
	 * and refreshes the adapter; with no match, nothing changes.
	 */
	@Override
	public void removeApproval(String approvalId) {
		super.removeApproval(approvalId);
        int i = 0;
        for (Map<String, String> stringStringMap : dataList) {
            if (approvalId.equals(stringStringMap.get("approvalId"))) {
                // Removal is by the index counted alongside the loop, and the break right after it
                // stops the for-each from advancing over a changed list, which fail-fast iterators
                // such as ArrayList's would reject with ConcurrentModificationException.
                dataList.remove(i);
                adapter.notifyDataSetChanged();
                break;
            }
            i++;
        }
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh reloads from the first row.
		loadApprovals(false);
	}

	@Override
	public void onLoadMore() {
		// Load-more fetches the rows after those already shown.
		loadApprovals(true);
	}

	/**
	 * Stops both indicators whichever gesture started the load, then stamps the current time.
	 */
	private void updateRefreshTime() {
		getListView().stopRefresh();
		getListView().stopLoadMore();
		getListView().setRefreshTime(DateUtils2.formatDateTime(new Date()));
	}

	/**
	 * refreshData is true for load-more and false for pull-to-refresh. It only changes
	 * resultOffset here; every request asks for pageSize rows.
	 */
	private void loadApprovals(final boolean refreshData) {
		// Example: with 40 rows shown, load-more sends firstResult 40 and maxResults 20, while
		// refresh sends firstResult 0.
		if (refreshData) {
			// Each load-more continues after the rows already shown.
			resultOffset = dataList.size();
		} else {
			// A pull-to-refresh starts again from the first row.
			resultOffset = 0;
		}
		
		RequestParams params = new RequestParams();
		params.put("firstResult", String.valueOf(resultOffset));
		params.put("maxResults", String.valueOf(pageSize));
		params.put("entityName", getEntityName());
		params.put("fieldNames", fieldNames);
		params.put("criteria", getCriteria());
		HttpUtils.sendRequest("mobileApp/queryListView", params,
				new JsonResponseHandler() {

					// Left empty; the response is handled in the byte-array overload below.
					@Override
					public void onSuccess(String content) {
					}

					@SuppressWarnings("deprecation")
					@Override
					public void onSuccess(int statusCode,
							Header[] headers, byte[] content) {
						// The raw bytes are turned into a String with the platform default charset
						// before the error check and the parse.
						if (JsonUtils.hasError(new String(content))) {
							ToastUtils.showToast(getContext(),
									JsonUtils.getErrorMessage(new String(content), ""));
							return;
						}

						// 更新数据
						listEntity = JsonUtils.parseListViewEntity(new String(content));

						// A refresh first empties dataList. An empty page shows a toast; otherwise
						// the new rows are appended to dataList, the same list the adapter was first
						// built from in createListView.
						if (!refreshData) {
							dataList.clear();
						}
						if (listEntity.getData().size() == 0) {
							ToastUtils.showToast(getContext(),
									LocaleStrings.getString("noMore"));
						} else {
							dataList.addAll(listEntity.getData());
						}

						adapter.setNewData(dataList);

						updateRefreshTime();
						// Example: a load-more page of 7 rows is appended and, since 7 is below
						// 20, the end marker shows. A page of 0 rows shows the "noMore" toast and
						// the end marker too; on refresh that also leaves the list empty, because
						// it was cleared first.
						if (listEntity.getData().size() < pageSize) {
							getListView().showNoMoreData();
						}
					}

				});
	}

}
