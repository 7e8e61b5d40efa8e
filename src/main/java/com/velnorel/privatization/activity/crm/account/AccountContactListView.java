/*
 * Builds a page listing accounts with their contact details. createView restores or resets a saved
 * scroll position, then sends one query to mobileApp/queryListView. On success it sorts the rows
 * by accountName and wraps them in a DynamicListViewAdapter, whose per-row hook bindItemView hides
 * empty contact lines and whose control map sets up the phone, map, QQ and email icons. A phone
 * tap runs parsePhones, which fills the static callMenuItems and phoneCallMap that showPhoneMenu
 * reads. Picking a call entry ends in dial, which turns the server's reply keys and codes into
 * toasts or a direct call.
 */
package com.velnorel.privatization.activity.crm.account;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.crm.listview.XListView;
import com.velnorel.privatization.activity.crm.map.NewNearbyLocationActivity;
import com.velnorel.privatization.adapter.DynamicListViewAdapter;
import com.velnorel.privatization.adapter.FieldComparator;
import com.velnorel.privatization.adapter.ItemClickListener;
import com.velnorel.privatization.adapter.OnGetViewListener;
import com.velnorel.privatization.layout.components.MaskFloatMenuBuilder;
import com.velnorel.privatization.model.CustomizableHomeNumber;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ResourceStrings;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.widget.BaseListFragment;
import com.velnorel.privatization.widget.quickaction.QuickActionPopup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the adapter, list and scroll preferences per instance, while the query settings, result
 * data and phone menu state are static and therefore shared by every instance of this page class.
 */
public class AccountContactListView extends BaseListFragment {

	public AccountContactListView() {
	}

	public AccountContactListView(Context context, String containerId,
			String value) {
		super(context, containerId, value);
	}

	private DynamicListViewAdapter adapter;
	private View rootView;
	private XListView listView;
	/**
	 * Keys are "phoneCall" or "phoneSms" plus the index of the number in the array parsePhones
	 * returns; showPhoneMenu rebuilds the same key from the matched index to find the number to
	 * dial or text.
	 */
	private static Map<String, String> phoneCallMap;// 存放电话号码
	/**
	 * Popup labels in display order, each a number, two spaces, then the localized makeCall or
	 * sendMessage text; showPhoneMenu decides the action from the label's ending.
	 */
	private static ArrayList<String> callMenuItems;

	private static String entityName = "Account";
	/**
	 * Requested columns joined by "@@@"; bindItemView and the icon listeners read these same names
	 * as keys of each row map.
	 */
	private static String fieldNames = "accountName@@@phone@@@phone2@@@email@@@address@@@QQ@@@weibo";

	private SharedPreferences preferences;
	private SharedPreferences.Editor preferencesEditor;
	/**
	 * Index of the first visible row, saved whenever scrolling stops and reapplied after the list
	 * is filled.
	 */
	private int firstPosition = 0;// 首次位置

	private static List<Map<String, String>> listData;

	/**
	 * Static, so createView sets it back to 0 before every query; only the first maxResults rows
	 * are requested.
	 */
	private static int firstResult = 0;
	private static int maxResults = 500;
	/**
	 * Row count of the latest response; it is compared with maxResults and posted in
	 * CustomizableHomeNumber.
	 */
	private static int resultCount = 0;

	@Override
	public View createView() {
		// The preferences file name is the page name plus "-firstPosition", so each page name
		// keeps its own saved position.
		preferences = getPageContext().getSharedPreferences(
				getPageName() + "-" + "firstPosition", Context.MODE_PRIVATE);
		preferencesEditor = preferences.edit();

		// When shouldResetPosition is true the stored value is zeroed and committed, so a later
		// open also starts at the top; otherwise the saved value is read with 0 as the default.
		if (shouldResetPosition()) {
			preferencesEditor.putInt("firstPosition", 0);
			preferencesEditor.commit();
			this.firstPosition = 0;
		} else {
			this.firstPosition = preferences.getInt("firstPosition", 0);
		}

		// Inflated without a parent; rootView is later cast to ViewGroup so the no-data tips
		// layout can be inflated into it.
		rootView = LayoutInflater.from(getPageContext()).inflate(
				R.layout.account_home_page_activity_contact_list_layout_view,
				null);
		listView = (XListView) rootView
				.findViewById(R.id.account_home_page_activity_contact_listview);
		listView.setDividerHeight(0);

		// 设置上下拉效果
		listView.setPullRefreshEnable(false);
		// Both pull gestures stay off, so the list is loaded only here, once per createView.
		listView.setPullLoadEnable(false);

		// 后台查询
		RequestParams params = new RequestParams();

		AccountContactListView.firstResult = 0;
		params.put("firstResult", AccountContactListView.firstResult);
		params.put("maxResults", AccountContactListView.maxResults);
		params.put("entityName", AccountContactListView.entityName);
		params.put("fieldNames", AccountContactListView.fieldNames);
		// 查询条件
		String criteria = getCriteria();
		// Whatever getCriteria returns is sent unchanged as the filter.
		params.put("criteria", criteria);
		// The request is asynchronous, so createView returns the empty rootView first and the list
		// is filled later inside onSuccess.
		HttpUtils.request("mobileApp/queryListView", params, new
				JsonResponseHandler() {
					@Override
					public void onSuccess(String content) {
						LogUtils.d("AsyncHttpClient", content);

						// On an error reply only a toast is shown; no adapter is set and no count
						// is posted.
						if (JsonUtils.isError(content)) {
							Toast.makeText(getPageContext(),
									JsonUtils.getErrorMessage(content, ""),
									Toast.LENGTH_SHORT).show();
						} else {
							// 解析字段
							DynamicListViewJsonEntity dynamicListViewJsonEntity = JsonUtils
									.toListViewEntity(content);
							AccountContactListView.resultCount = dynamicListViewJsonEntity
									.getData().size();
							AccountContactListView.listData = (ArrayList<Map<String, String>>) dynamicListViewJsonEntity.getData();
							// Fewer rows than maxResults means nothing more to fetch, so the
							// list's load-more state is stopped; 500 or more leaves it as is.
							if (AccountContactListView.resultCount < AccountContactListView.maxResults) {
								AccountContactListView.this.listView.stopLoadMore();
							}

							OnGetViewListener onGetViewListener = new OnGetViewListener() {

								@Override
								public void onGetView(int position, View convertView,
												 ViewGroup parent, Map<String, String> data) {
									bindItemView(convertView, data);

								}
							};
							// Sorting happens before the adapter is built, so rows appear ordered
							// by accountName.
							Collections.sort(dynamicListViewJsonEntity.getData(), new FieldComparator("accountName"));
							// The "AccountHomePageDLV$" prefix matches the view id names used as
							// keys in setItemControlListeners and the ids looked up in
							// bindItemView.
							adapter = new DynamicListViewAdapter(
									getPageContext(), dynamicListViewJsonEntity, "AccountHomePageDLV$",
									R.layout.account_home_page_activity_account_listview_item_layout, "", "");
							adapter.setOnGetViewListener(onGetViewListener);
							// Control listeners are attached before setAdapter so the first rows
							// drawn already have them.
							setItemControlListeners(adapter);

							// A tap on the row itself opens AccountHomePageActivity with that
							// row's accountId and accountName.
							adapter.setOnItemClickListener(new com.velnorel.privatization.adapter.ItemClickListener() {
								@Override
								public void onClick(View view,
														   Map<String, String> data) {
									// 获取客户id
									String accountId = data.get("accountId");
									String accountName = data.get("accountName");
									Intent intent = new Intent(getPageContext(),
											AccountHomePageActivity.class);
									intent.putExtra("accountId", accountId);
									intent.putExtra("accountName", accountName);
									getPageContext().startActivity(intent);

								}
							});

							listView.setAdapter(adapter);
							// Only the idle state saves the position, so a fling writes once when
							// it ends rather than on every scroll callback; commit writes
							// synchronously.
							listView.setOnScrollListener(new XListView.XListViewScrollListener() {

								@Override
								public void onScrolling(View view) {

								}

								@Override
								public void onScrollStateChanged(
										AbsListView view, int scrollState) {
									if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {// 不滚动时
										AccountContactListView.this.firstPosition = AccountContactListView.this.listView.getFirstVisiblePosition();
										preferencesEditor.putInt("firstPosition",
												AccountContactListView.this.firstPosition);
										preferencesEditor.commit();
									}
								}

								// 滑动
								@Override
								public void onScroll(AbsListView view, int firstVisibleItem,
															int visibleItemCount, int totalItemCount) {

								}
							});
							// Runs after setAdapter, because selecting a position before the list
							// has rows would have no effect; skipped when a reset was requested.
							if (!shouldResetPosition()) {
								listView.setSelectionFromTop(
										AccountContactListView.this.firstPosition, 0);
							}

							// 判断是否有数据
							if (AccountContactListView.resultCount == 0) {
								LayoutInflater.from(getPageContext()).inflate(
										R.layout.page_no_data_tips, (ViewGroup) rootView);

								((TextView) rootView.findViewById(R.id.page_no_data_remind)).setText(LocaleStrings
										.get("temporarilyNoData"));
							}
							// Posted on every successful load, including when the count is 0,
							// tagged with this page's name.
							com.ypy.eventbus.EventBus.getDefault().post(new
									CustomizableHomeNumber(AccountContactListView.resultCount, getPageName()));
						}
					}
				});

		return rootView;
	}

	@Override
	public void onPageSelected() {

	}

	@Override
	public void onPageUnselected() {

	}

	/**
	 * 加载列表项
	 *
	 */
	private void bindItemView(View convertView, Map<String, String> data) {
		// 控件
		TextView tvPhone = (TextView) convertView
				.findViewById(R.id.AccountHomePageDLV$tvPhone);
		TextView tvPhone2 = (TextView) convertView
				.findViewById(R.id.AccountHomePageDLV$tvPhone2);
		TextView qqView = (TextView) convertView
				.findViewById(R.id.AccountHomePageDLV$tvQQ);
		// 图标
		ImageView ivCallPhone = (ImageView) convertView
				.findViewById(R.id.AccountHomePageDLV$ivCallPhone);

		TextView tvAddress = (TextView) convertView
				.findViewById(R.id.AccountHomePageDLV$tvAddress);
		// 图标
		ImageView ivEventMap = (ImageView) convertView
				.findViewById(R.id.AccountHomePageDLV$ivEventMap);

		// 邮箱view
		TextView emailView = (TextView) convertView.findViewById(R.id.AccountHomePageDLV$tvEmail);

		// 微博view
		TextView weiboView = (TextView) convertView.findViewById(R.id.AccountHomePageDLV$tvWeibo);

		// 控制隐藏
		LinearLayout llTvPhone = (LinearLayout) convertView.findViewById(R.id.AccountHomePageDLV$tvPhoneEvent);
		LinearLayout llTvAddress = (LinearLayout) convertView.findViewById(R.id.AccountHomePageDLV$tvAddressEvent);

		LinearLayout llTvEmail = (LinearLayout) convertView.findViewById(R.id.AccountHomePageDLV$tvEmailEvent);

		LinearLayout llTvQQ = (LinearLayout) convertView.findViewById(R.id.AccountHomePageDLV$tvQQEvent);

		LinearLayout llTvWeibo = (LinearLayout) convertView.findViewById(R.id.AccountHomePageDLV$tvWeiboEvent);

		// 数据
		String phone = data.get("phone");
		String phone2 = data.get("phone2");
		String address = data.get("address");
		// 邮箱
		String email = data.get("email");
		// QQ
		String qq = data.get("QQ");
		// 微博
		String weibo = data.get("weibo");

		// 判断电话号码是否有值，如果没值就进行隐藏
		llTvPhone.setVisibility(View.VISIBLE);

		// llTvPhone is made visible first because convertView may be a row that was hidden for an
		// earlier item. Cases: both numbers empty hides the whole phone line; only phone2 set
		// shows it in the first slot and hides the second; phone set leaves tvPhone's text as it
		// is here and shows phone2 only if present.
		if (phone == null || "".equals(phone)) {
			if (phone2 == null || "".equals(phone2)) {
				llTvPhone.setVisibility(View.GONE);
			} else {
				tvPhone.setText(phone2);
				// INVISIBLE rather than GONE keeps the second slot's space, so the line layout
				// does not shift.
				tvPhone2.setVisibility(View.INVISIBLE);
			}
		} else {
			if (phone2 == null || "".equals(phone2)) {
				tvPhone2.setVisibility(View.INVISIBLE);
			} else {
				tvPhone2.setVisibility(View.VISIBLE);
				tvPhone2.setText(phone2);
			}
		}

		// 设置地址
		if (address == null || "".equals(address)) {
			// Rows are hidden when a value is null or empty, and shown otherwise.
			llTvAddress.setVisibility(View.GONE);
		} else {
			llTvAddress.setVisibility(View.VISIBLE);
			tvAddress.setText(address);
		}

		// Email, QQ and weibo lines are only shown or hidden here; this method sets no text on
		// them.
		if (email == null || "".equals(email)) {
			llTvEmail.setVisibility(View.GONE);
		} else {
			llTvEmail.setVisibility(View.VISIBLE);
		}

		if (qq == null || "".equals(qq)) {
			llTvQQ.setVisibility(View.GONE);
		} else {
			llTvQQ.setVisibility(View.VISIBLE);
		}

		if (weibo == null || "".equals(weibo)) {
			llTvWeibo.setVisibility(View.GONE);
		} else {
			llTvWeibo.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * 加载列表项 中的点击事件
	 *
	 * @param adapter
	 */
	private void setItemControlListeners(DynamicListViewAdapter adapter) {
		// Keys are view id names with the adapter's prefix; the map is handed to the adapter at
		// the end so each icon tap gets the tapped row's data.
		Map<String, ItemClickListener> itemClickListeners = new HashMap<String, ItemClickListener>();

		itemClickListeners.put("AccountHomePageDLV$ivCallPhone", new ItemClickListener() {
			@Override
			public void onClick(View view, Map<String, String> data) {
				// Spaces are removed so a number typed in groups becomes one digit run, which the
				// mobile pattern in parsePhones needs.
				String phone = data.get("phone") == null ? null : data.get("phone").replace(" ", "");
				String phone2 = data.get("phone2") == null ? null : data.get("phone2").replace(" ", "");

				if ((phone != null && !"".equals(phone))
						|| (phone2 != null && !"".equals(phone2))) {
					// Both shared collections are recreated before parsePhones, which only appends
					// to them, so items from an earlier tap do not carry over.
					phoneCallMap = new HashMap<String, String>();
					callMenuItems = new ArrayList<String>();

					String[] phones = parsePhones(phone, phone2);

					showPhoneMenu(view, callMenuItems, phoneCallMap, phones);
				} else {
					// Shown when both numbers are null or empty after space removal.
					ToastUtils.show(view.getContext(), LocaleStrings
							.get("noPhoneInfo"));
				}

			}
		});
		//查看地址
		itemClickListeners.put("AccountHomePageDLV$ivEventMap", new ItemClickListener() {
			@Override
			public void onClick(View view, Map<String, String> data) {
				Intent intent = new Intent();
				// 获取省市
				intent.putExtra("city", data.get("city"));
				// 获取地址
				intent.putExtra("address", data.get("address"));
				// the account's name: the map's title for its address (a contact's row passes its
				// accountId lookup, which reads as the name; an account's own accountId is its id)
				intent.putExtra("accountName", data.get("accountName"));
				// 优先使用手机1；若无，使用手机二。传到地图界面
				if (data.get("phone") != null && !"".equals(data.get("phone"))) {
					// phone is preferred; phone2 is sent only when phone is empty, and no phone
					// extra is added if both are empty.
					intent.putExtra("phone", data.get("phone"));
				} else {
					if (data.get("phone2") != null && !"".equals(data.get("phone2"))) {
						intent.putExtra("phone", data.get("phone2"));
					}
				}
				intent.setClass(getPageContext(), NewNearbyLocationActivity.class);
				view.getContext().startActivity(intent);
			}
		});

		// 点击qq打开qq聊天
        itemClickListeners.put("AccountHomePageDLV$ivQQImg", new ItemClickListener() {
            @Override
            public void onClick(View view, Map<String, String> data) {
                String qqNumber = data.get("QQ");
                String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + qqNumber;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // resolveActivity returns null when no installed app handles the chat link, in
                // which case a toast replaces startActivity, which would otherwise throw
                // ActivityNotFoundException.
                if (view.getContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    view.getContext().startActivity(intent);
                } else {
                    Toast.makeText(view.getContext(), LocaleStrings
                    .get("relatedApplicationsAreNotInstalled"), Toast.LENGTH_LONG).show();				}
            }
        });

        // 发邮件
        itemClickListeners.put("AccountHomePageDLV$ivEmaliImg", new ItemClickListener() {
            @Override
            public void onClick(View view, Map<String, String> data) {
                String Email = data.get("email");
                String mailTo = "mailto:" + Email;
                Uri uri = Uri.parse(mailTo);
                new Intent();

                /* 使用包管理器 */
                Intent emailintent = new Intent(Intent.ACTION_SENDTO, uri);
                PackageManager packageManager = view.getContext().getPackageManager();
                List<ResolveInfo> list = packageManager.queryIntentActivities(emailintent, 0);

                // Zero matching apps shows a toast, more than one opens a chooser, and exactly one
                // gets the mailto intent directly.
                if (list.size() < 1) {
                    ToastUtils.show(view.getContext(), LocaleStrings
                            .get("relatedApplicationsAreNotInstalled"));
                } else if (list.size() > 1) {
                    //弹出软件选择
                    Intent sendIntent = Intent.createChooser(emailintent, LocaleStrings
                    .get("selectTheApplication"));
                    view.getContext().startActivity(sendIntent);
                } else {
                    //发邮件
                    view.getContext().startActivity(emailintent);
                }
            }
        });

        // Replaces the adapter's control listener map with the four entries built above.
        adapter.setOnItemControlClickListenerMap(itemClickListeners);
	}


	// 得到电话号码
	private String[] parsePhones(String phones1, String phones2) {
		String phones = "";
		if (phones2 != null && !"".equals(phones2)) {
			// 替换
			phones2 = phones2.replaceAll("[,|，|、|\\\\|\\/]", ",");
			// phone2 numbers come first; phone numbers are appended after a comma. Example: phone2
			// "A/B" and phone "C" give "A,B,C", indices 0, 1 and 2.
			phones += "" != "" ? "," + phones2 : phones2;
		}

		if (phones1 != null && !"".equals(phones1)) {
			// 替换
			phones1 = phones1.replaceAll("[,|，|、|\\\\|\\/]", ",");
			phones += phones != "" ? "," + phones1 : phones1;
		}

		String[] tempPhones = phones.toString().split(",");

		for (int i = 0; i < tempPhones.length; i++) {
			// 判断是否是手机
			if (tempPhones[i]
					.matches("^(1[0-9])\\d{9}$")) {
				callMenuItems.add(tempPhones[i] + "  "
						+ LocaleStrings
						.get("makeCall")
				);
				callMenuItems.add(tempPhones[i] + "  "
						+ LocaleStrings
						.get("sendMessage")
				);

				phoneCallMap.put("phoneCall" + i, tempPhones[i]);
				phoneCallMap.put("phoneSms" + i, tempPhones[i]);

			} else {
				callMenuItems.add(tempPhones[i] + "  "
						+ LocaleStrings.get("makeCall")
				);
				phoneCallMap.put("phoneCall" + i, tempPhones[i]);
			}
		}

		// The returned array keeps the split order, so its indices match the key suffixes stored
		// in phoneCallMap.
		return tempPhones;
	}


	/**
	 * 弹出拨打电话/发短信菜单
	 **/
	private void showPhoneMenu(View view,
					  final ArrayList<String> items,
					  final Map<String, String> phoneCallMap,
					  final String[] phones) {

		QuickActionPopup.show(view.getContext(), view, items, null, new com.popup.menu.listener.ItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
							 View convertView, int position, long id) {

				// Popup rows and items share order, so position selects the label that was tapped.
				String menuText = items.get(position);

				// The first index whose number appears in the label supplies the map key suffix
				// for the chosen action.
				for (int i = 0; i < phones.length; i++) {
					if (menuText.contains(phones[i])) {

						if (menuText.endsWith(LocaleStrings
								.get("sendMessage"))) {
							String phone = phoneCallMap.get("phoneSms"+ i);
							// A number containing "****" is treated as masked; the toast is shown
							// and return skips the menu hiding below.
							if (phone != null && phone.contains("****")) {
								ToastUtils.show(convertView.getContext(),
										LocaleStrings
												.get("phoneNumberEncryptedUnableToOperate"));

								return;
							} else {
								// smsto: opens a messaging app with the number filled in; the user
								// still sends the message.
								Intent sms = new Intent(
										Intent.ACTION_SENDTO, Uri.parse("smsto:"+ phoneCallMap.get("phoneSms"+ i))
								);
								convertView.getContext().startActivity(sms);
							}

						} else if (menuText.endsWith(LocaleStrings
							.get("makeCall"))) {
							String intentPhone = phoneCallMap.get("phoneCall" + i);
							if (intentPhone != null && intentPhone.contains("****")) {
								ToastUtils.show(convertView.getContext(),
										LocaleStrings
												.get("phoneNumberEncryptedUnableToOperate"));
								return;
							} else {
								dial(convertView.getContext(), phoneCallMap.get("phoneCall" + i), convertView);
							}


						}

						// Stops at the first matching number so only one action runs per tap.
						break;
					}
				}
				// Hides the mask float menu held by the parent of the tapped icon after the
				// action.
				MaskFloatMenuBuilder.hideMaskFloatMenu((ViewGroup) view.getParent());
			}
		});

	}

	/**
	 * Sends the number as msgContent to Dial/dialWithMobile. The reply is checked for error,
	 * nulltoken, nullNumber, cmdError, dialError, commonUser and success in that order, and only
	 * the first match acts.
	 */
	private void dial(final Context context, final String phone, final View view) {

		RequestParams rp = new RequestParams();
		rp.put("msgContent", phone);

		HttpUtils.request("Dial/dialWithMobile", rp,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String content) {
						if (JsonUtils.isError(content)) {
							ToastUtils.show(context,
									JsonUtils.getErrorMessage(content, ""));

						} else if (JsonUtils.hasKey(content, "nulltoken")) {
							ToastUtils.show(
									context,
									LocaleStrings
											.get("get53KFTokenFailed"));
						} else if (JsonUtils.hasKey(content, "nullNumber")) {
							ToastUtils.show(
									context,
									LocaleStrings
											.get("PhomeNumberIsEmpty"));
						} else if (JsonUtils.hasKey(content, "cmdError")) {
							showDialError(context, JsonUtils.getValue(content, "cmdError"));
						} else if (JsonUtils.hasKey(content, "dialError")) {
							showDialError(context, JsonUtils.getValue(content, "dialError"));
						} else if (JsonUtils.hasKey(content, "commonUser")) {
							// The commonUser reply means the phone dials itself; ACTION_CALL needs
							// CALL_PHONE, so it is started only when the permission is granted,
							// otherwise a message is shown.
							int resultCheckPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE);
							if (resultCheckPermission == PackageManager.PERMISSION_GRANTED) {
								Intent intent = new Intent(Intent.ACTION_CALL,
										Uri.parse("tel:" + phone));
								view.getContext().startActivity(intent);
							} else {
								ToastUtils.show(context,
										LocaleStrings
												.getNoCallPermissionMessage(context));
							}
						} else if (JsonUtils.hasKey(content, "success")) {

						}
					}
				});
	}

	private void showDialError(Context context, String key) {

		// The code string must be numeric, or parseInt throws NumberFormatException; codes other
		// than 413, 414, 502, 1000, 1001 and 1002 show nothing.
		switch (Integer.parseInt(key)) {
			case 413:
				ToastUtils.show(context,
						LocaleStrings
								.get("interfaceCallTokenFailed"));
				break;
			case 414:
				ToastUtils.show(context,
						LocaleStrings
								.get("interfaceCallTokenExpires"));
				break;
			case 502:
				ToastUtils.show(context,
						LocaleStrings
								.get("systemError"));
				break;
			case 1000:
				ToastUtils.show(context,
						LocaleStrings
								.get("phoneButtonLocked"));
				break;
			case 1001:
				ToastUtils.show(context,
						LocaleStrings
								.get("phoneNumberNotFouned"));
				break;
			case 1002:
				ToastUtils.show(context,
						LocaleStrings
								.get("callFailed"));
				break;
		}
	}
}
