/*
 * Builds the CRM home screen: a grid of shortcut menus the user picked, two weekly account
 * counters, and buttons to create accounts, find nearby accounts and log follow-up events.
 * Creating the view fires three asynchronous requests, for privileges, event menu items and home
 * counts. Their handlers fill shared fields that the click handlers read later, so each privilege
 * flag stays false and the event list stays null until its response arrives. The grid's menu order
 * is saved per user in shared preferences as menu names joined by "$$$". The grid is rebuilt from
 * the application's primary menus, and onActivityResult rewrites the saved string when the
 * personalization screen returns.
 */
package com.velnorel.privatization.activity.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.crm.account.AccountContactCompositeCreateActivity;
import com.velnorel.privatization.activity.crm.account.CamcardScanningByBaiduActivity;
import com.velnorel.privatization.activity.crm.account.SelectContactsToSendActivity;
import com.velnorel.privatization.activity.crm.event.EventActivity;
import com.velnorel.privatization.activity.crm.map.NewNearbyLocationActivity;
import com.velnorel.privatization.adapter.GridViewAdapter;
import com.velnorel.privatization.layout.components.MaskFloatMenuBuilder;
import com.velnorel.privatization.model.CreateEventItemInfo;
import com.velnorel.privatization.model.MobileListFilter;
import com.velnorel.privatization.model.MobileNavMenu;
import com.velnorel.privatization.model.privilege.Privileges;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.widget.GoogleIconTextView;
import com.velnorel.privatization.widget.morewindow.MoreWindowItem;
import com.velnorel.privatization.widget.quickaction.QuickActionPopup;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HomePageFragment extends Fragment {

	/**
	 * Host cast in onAttach; it serves as the Context for toasts, intents and transitions.
	 */
	private MainGroupActivity activity;
	private SharedPreferences prefs;
	/**
	 * Used in onActivityResult to commit the per-user menu string.
	 */
	private SharedPreferences.Editor prefsEditor;
	private LinearLayout newContactBtn;
	private LinearLayout nearbyContactBtn;
	private LinearLayout followUpBtn;
	private LinearLayout rightLayout;
	private LinearLayout leftLayout;
	private TextView newAccountCountView;
	private TextView followUpCountView;
	private GridView gridView;
	private GridViewAdapter gridAdapter;
	private GoogleIconTextView followUpIcon;
	private GoogleIconTextView createAccountIcon;
    /**
     * Grid contents in order: the saved menus, then the personalization tile, then blank padding.
     */
    private ArrayList<MobileNavMenu> navMenus;
    private Map<String, List<MobileListFilter>> filterMap = null;
    private String placeholderText = "";
	private List<CreateEventItemInfo> eventItems;	// 后台返回的用于显示的事件列表

	/**
	 * 当前角色对应创建人，联系人，活动的权限
	 */
	private boolean hasEventPrivilege, hasAccountPrivilege, hasContactPrivilege;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sliding_main_activity, null);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			RelativeLayout homepageFragmentTop = (RelativeLayout) view.findViewById(R.id.homepage_fragment_top);
			homepageFragmentTop.setVisibility(View.VISIBLE);
		}
		// Both requests are asynchronous, so their results land in fields after the view is
		// returned; onResume sends the privilege request again on every resume.
		loadPrivileges();
		loadEventNavMenu();
		initViews(view);
		return view;
	}

	/**
	 * Sends four privilege codes as a JSON array in pCodeList and expects a map from code to
	 * boolean; only three entries are read back into the flags, so the fourth is requested but not
	 * stored here.
	 */
	private void loadPrivileges() {
		List<Integer> pCodeList = new ArrayList<Integer>();
		pCodeList.add(Integer.valueOf(Privileges.CREATE_ACTIVITY.getCode()));
		pCodeList.add(Integer.valueOf(Privileges.CREATE_ACCOUNT.getCode()));
		pCodeList.add(Integer.valueOf(Privileges.CREATE_CONTACT.getCode()));
		pCodeList.add(Integer.valueOf(Privileges.CREATE_USER.getCode()));
		RequestParams params = new RequestParams();
		params.put("pCodeList", JsonUtils.toJson(pCodeList));
		HttpUtils.sendRequest("mobileApp/checkPrivileges", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String text) {
				LogUtils.d("AsyncHttpClient", text);
				// On an error response the toast shows the server message or the localized
				// fallback, and the flags keep their previous values.
				if (JsonUtils.isErrorResponse(text)) {
					Toast.makeText(
                            activity,
                            JsonUtils.getErrorMessage(text,
                                    LocaleStrings.getString("checkPrivilegeFailed")),
                            Toast.LENGTH_SHORT).show();
				} else {
					// The TypeToken makes the keys Integers, so the integer lookups below can
					// match them.
					Map<Integer, Boolean> privilegeMap = JsonUtils.fromJson(
							text, new TypeToken<Map<Integer, Boolean>>() {
							});
					// These lookups use the literal keys 201, 101 and 601 rather than the enum
					// codes sent above; each result is unboxed into its flag.
					hasEventPrivilege = privilegeMap.get(201);
					hasAccountPrivilege = privilegeMap.get(101);
					hasContactPrivilege = privilegeMap.get(601);
				}
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		// The host must be a MainGroupActivity or this cast throws ClassCastException; the host is
		// also registered in the application's activity list.
		this.activity = (MainGroupActivity) activity;
		WiseApplication.getInstance().addActivity(this.activity);
		// Opens the file that holds the saved home menus; initViews reads it during onCreateView,
		// which the fragment lifecycle runs after onAttach.
		prefs = getActivity().getSharedPreferences(
				"ActivityhomePagerMenu",
				getActivity().MODE_PRIVATE);
		prefsEditor = prefs.edit();

		super.onAttach(activity);
	}

	/**
	 *
	 * initViews:初始化首页控件，没有title.<br/>
	 *
	 */
	private void initViews(final View view) {

		newContactBtn = (LinearLayout) view
				.findViewById(R.id.homepage_fragment_new_contact_btn);
		nearbyContactBtn = (LinearLayout) view
				.findViewById(R.id.homepage_fragment_nearby_contact_btn);
		followUpBtn = (LinearLayout) view
				.findViewById(R.id.homepage_fragment_follow_up_btn);
		leftLayout = (LinearLayout) view.findViewById(R.id.ll_left);
		rightLayout = (LinearLayout) view.findViewById(R.id.ll_right);
		followUpIcon = (GoogleIconTextView) view
				.findViewById(R.id.homepage_fragment_follow_up_img);
		newAccountCountView = (TextView) view
				.findViewById(R.id.homepage_fragment_new_account_count);
		followUpCountView = (TextView) view
				.findViewById(R.id.homepage_fragment_follow_up_count);
		gridView = (GridView) view.findViewById(R.id.sliding_main_gridview);
		createAccountIcon = (GoogleIconTextView) view
				.findViewById(R.id.homepage_fragment_create_account_Img);
		final TextView newAccountWeekTv = (TextView) view.findViewById(R.id.homepage_fragment_new_account_week_tv);
		final TextView activeAccountWeekTv = (TextView) view.findViewById(R.id.homepage_fragment_active_account_week_tv);
		final TextView nearAccountTv = (TextView) view.findViewById(R.id.homepage_fragment_near_account_tv);
		final TextView newAccountTv = (TextView) view.findViewById(R.id.homepage_fragment_new_account_tv);
		final TextView followAccountTv = (TextView) view.findViewById(R.id.homepage_fragment_follow_account_tv);

		newAccountWeekTv.setText(LocaleStrings.getString("newAccountWeek"));
		activeAccountWeekTv.setText(LocaleStrings.getString("activeAccountWeek"));
		nearAccountTv.setText(LocaleStrings.getString("nearAccount"));
		newAccountTv.setText(LocaleStrings.getString("newAccount"));
		followAccountTv.setText(LocaleStrings.getString("followAccount"));
		navMenus = new ArrayList<MobileNavMenu>();
		// The full set of available menus; saved names are resolved against it.
		List<MobileNavMenu> primaryNavMenus = WiseApplication.getPrimaryNavMenus();
		// 获取到该用户已经添加的菜单
		String navMenuStr = prefs.getString(
				WiseApplication.getUserId()
						+ "homePagerMenu", null);

		// A null or empty saved string leaves navMenus empty, so the grid then shows only the
		// personalization tile plus padding.
		if (null != navMenuStr && navMenuStr.length() > 0) {
			// The dollar signs are escaped because split takes a regular expression; "a$$$b"
			// yields a and b.
			String[] navMenuArr = navMenuStr.split("\\$\\$\\$");
			// The outer loop runs over the saved names, so the user's order is kept; a name not
			// found among the primary menus is dropped, and a name that matches several entries
			// adds each of them.
			for (int i = 0; i < navMenuArr.length; i++) {
				for (int j = 0; j < primaryNavMenus.size(); j++) {
					// Entries carrying the separator label are skipped, so a divider never lands
					// in the grid.
					if ("---分隔线---".equals(primaryNavMenus.get(j).getMenuLabel())) {
						continue;
					}
					if (navMenuArr[i].equals(primaryNavMenus.get(j).getMenuName())) {
						navMenus.add(primaryNavMenus.get(j));
					}
				}

			}
		}
		navMenus.add(new MobileNavMenu("", LocaleStrings.getString("individualization"), "", "E145", false));

		// 补齐空白项，使菜单数为3的倍数
		if ((navMenus.size() % 3) == 1) {
			navMenus.add(new MobileNavMenu("", "", "", "", false));
			navMenus.add(new MobileNavMenu("", "", "", "", false));
		}else if ((navMenus.size() % 3) == 2) {
			navMenus.add(new MobileNavMenu("", "", "", "", false));
		}
		gridAdapter = new GridViewAdapter(getActivity(), navMenus, prefs, this);
		gridView.setAdapter(gridAdapter);
		checkLicense();
		loadHomeData();//获取服务器数据并显示最新联系人、待跟进客户
		// A non-empty server URL from the application is passed to openLink, which downloads it.
		String url = WiseApplication.getServerUrl();
		if (url != null && !url.equals("")) {
			openLink(url);
		}

		leftLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 最新联系人
				SharedPreferences preferences = getActivity().getSharedPreferences("currentViewPagerIndex", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.commit();
				Intent intent = new Intent(getActivity(), CRMActivity.class);
				intent.putExtra("flag", "thisweekGuests");
				startActivity(intent);
			}
		});

		rightLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 待跟进客户
				Intent intent = new Intent(getActivity(), MainWorkActivity.class);
				intent.putExtra("fragment", "EventListInformation");
				intent.putExtra("createdType", "connect");
				startActivity(intent);
			}
		});

		newContactBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				showCreateMenu(v);
			}
		});

		nearbyContactBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empty city, address and account name are sent with isFromHomePage true; the
				// transition helper starts NewNearbyLocationActivity with this intent.
				Intent intent = new Intent();
				intent.putExtra("city", "");
				intent.putExtra("address", "");
				intent.putExtra("accountName", "");
				intent.putExtra("isFromHomePage", true);
				ActivityTransition
						.startWithTransition(intent, activity, NewNearbyLocationActivity.class);
			}
		});

		followUpBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {

				// The flag is false until the loadPrivileges response arrives, so an early tap
				// only shows the no-privilege toast.
				if (hasEventPrivilege) {
					QuickActionPopup.showEventItems(view.getContext(), followUpBtn, eventItems, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Every item whose label equals the tapped view's tag starts an event
							// screen, with its menuURL passed as the integer type code; the mask
							// menu is hidden afterwards whether or not anything matched.
							for (CreateEventItemInfo eventItem : eventItems) {
								if (v.getTag().equals(eventItem.getMenuLabel())) {
									startEventActivity(eventItem.getMenuURL(), eventItem.getMenuLabel());
								}
							}
							MaskFloatMenuBuilder.hideMaskFloatMenu();
						}
					});
				} else {
					ToastUtils.showToast(activity,
							LocaleStrings.getString("noPrivilegeOperation"));
				}
			}
		});
	}

	/**
	 * 显示创建工具条
	 *
	 * @param view
	 * 			父控件
	 */
	private void showCreateMenu(final View view) {
		// The handler below compares the clicked view's tag with these keys: create_custom,
		// scan_business_card and import_from_address_book.
		ArrayList<MoreWindowItem> menuList = new ArrayList<MoreWindowItem>();
		menuList.add(new MoreWindowItem(false, "create_custom", LocaleStrings.getString("newAccount"), "E0AF"));
		menuList.add(new MoreWindowItem(false, "scan_business_card", LocaleStrings.getString("businessCardScanning"),"E3B0"));
		menuList.add(new MoreWindowItem(false, "import_from_address_book",LocaleStrings.getString("importAddressBook"), "E8D7"));
		QuickActionPopup.showMenuItems(view.getContext(), newContactBtn, menuList,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (v.getTag().equals("create_custom")) {
							// Creating an account and scanning a card both need the account
							// privilege; importing from the address book needs the contact
							// privilege.
							if (hasAccountPrivilege) {
								Intent intent = new Intent(
										activity,
										AccountContactCompositeCreateActivity.class);
								// 表示从首页的新建客户页面跳转过去
								intent.putExtra("pageStatus", "NEWPAGE");
								startActivity(intent);
								ActivityTransition.applyOpenTransition(activity);
							} else {
								ToastUtils.showToast(activity,
										LocaleStrings.getString("noPrivilegeOperation"));
							}
						} else if (v.getTag().equals("scan_business_card")) {
							if (hasAccountPrivilege) {
								startCardScan();
							} else {
								ToastUtils.showToast(activity,
										LocaleStrings.getString("noPrivilegeOperation"));
							}
						} else if (v.getTag().equals("import_from_address_book")) {
							if (hasContactPrivilege) {
								Intent intent = new Intent(
										activity,
										SelectContactsToSendActivity.class);
								intent.putExtra("selectString", "AccountContactListActivity");
								startActivity(intent);
								ActivityTransition.applyOpenTransition(activity);
							} else {
								ToastUtils.showToast(activity,
										LocaleStrings.getString("noPrivilegeOperation"));
							}
						}
					}
				});
	}

	/**
	 * 加载首页两个item实体数据
	 */
	private void loadHomeData() {
		// Runs at creation and again on every resume; on success the response is read as a string
		// map, and two of its values fill the counters.
		RequestParams params = new RequestParams();
		params.put("mondayIsStart", "monday");
		HttpUtils.sendRequest("mobileApp/getHomeData", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String text) {
						if (JsonUtils.isErrorResponse(text)) {
							ToastUtils
									.showToast(
											activity,
											JsonUtils
													.getErrorMessage(text,
															LocaleStrings
																	.getString("requestDataFailed")));
						} else {
							Map<String, String> dataMap = JsonUtils
									.toStringMap(text);

							newAccountCountView.setText(dataMap.get("newAccountWeek"));
							// The follow-up counter shows the activeAccountWeek value from the
							// same map.
							followUpCountView.setText(dataMap.get("activeAccountWeek"));

						}
					}
				});
	}

	/**
	 * 处理非空链接
	 *
	 * @param link
	 *            链接地址
	 */
	private void openLink(String link) {
		// An empty link returns without downloading; any other link goes to
		// FileDownloader.download.
		if ("".equals(link) || null == link) {
			return;
		}
		FileDownloader.download(link);
	}

	/**
	 * 启动事件页面
	 *
	 * @param systemTypeCode
	 *            事件值
	 * @param systemTypeName
	 *            事件名
	 */
	private void startEventActivity(int systemTypeCode, String systemTypeName) {
		// The event screen is started for result with request code 1105; onActivityResult below
		// acts only on 10001.
		Intent intent = new Intent(activity, EventActivity.class);
		intent.putExtra("systemTypeCode", systemTypeCode);
		intent.putExtra("menuLabel", systemTypeName);
		intent.putExtra("pageTransParam", "addEventParam");
		startActivityForResult(intent,
				1105);
		ActivityTransition.applyOpenTransition(activity);
	}

	/**
	 * 扫描名片
	 */
	private void startCardScan() {
		Intent intent = new Intent(activity,
				CamcardScanningByBaiduActivity.class);
		startActivity(intent);
		ActivityTransition.applyOpenTransition(activity);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 10001) {//个性化界面返回
			if (resultCode == getActivity().RESULT_OK) {
				// The ordered list the settings screen returns with RESULT_OK under this key.
				ArrayList<MobileNavMenu> backFieldsList = (ArrayList<MobileNavMenu>) data
						.getSerializableExtra("backFieldsList");
				// Names are joined with $$$ in list order, the same format initViews splits.
				StringBuffer navMenuStrB = new StringBuffer();
				for (MobileNavMenu navField : backFieldsList) {
					navMenuStrB.append(navField.getMenuName() + "$$$");
				}
				// Drops the trailing separator, so [a, b] gives a$$$b$$$, trimmed to a$$$b. An
				// empty list gives an empty string, which initViews treats as no saved menus.
				if (navMenuStrB.length() > 3) {
					navMenuStrB.delete(navMenuStrB.length() - 3,
							navMenuStrB.length());
				}
				// The key is the user id plus homePagerMenu, so each user on the device keeps a
				// separate layout.
				prefsEditor.putString(WiseApplication.getUserId()
						+ "homePagerMenu", navMenuStrB.toString());
				prefsEditor.commit();

				// The tile and padding steps from initViews are applied to the returned list
				// itself after the string is saved, so the stored string holds only real menus.
				backFieldsList.add(new MobileNavMenu("", LocaleStrings.getString("individualization"), "", "E145", false));
				if ((backFieldsList.size() % 3) == 1) {
                    backFieldsList.add(new MobileNavMenu("", "", "", "", false));
                    backFieldsList.add(new MobileNavMenu("", "", "", "", false));
                } else if ((backFieldsList.size() % 3) == 2) {
                    backFieldsList.add(new MobileNavMenu("", "", "", "", false));
                }
                gridAdapter.setData(backFieldsList);
				gridAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the counters and privilege flags each time the fragment comes back to the
		// foreground, on top of the calls made during creation.
		loadHomeData();
		loadPrivileges();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void checkLicense() {
		if (!WiseApplication.isGestureVerified()){
		}
	}

	/**
	 * Fetches, with no parameters, the event types offered by the follow-up button into
	 * eventItems; on an error eventItems keeps its previous value, which is null on first load.
	 */
	private void loadEventNavMenu() {
		HttpUtils.sendRequest("mobileApp/getEventNavMenu",
				null, new JsonResponseHandler() {

					@Override
					public void onSuccess(String text) {
						LogUtils.d("AsyncHttpClient", text);
						if (JsonUtils.isErrorResponse(text)) {
							Toast.makeText(
                                    activity,
                                    JsonUtils.getErrorMessage(text,
											LocaleStrings.getString("requestDataFailed")),
                                    Toast.LENGTH_SHORT).show();
						} else {
							Gson gson = new Gson();
							Type type = new TypeToken<List<CreateEventItemInfo>>() {
							}.getType();
							eventItems = gson.fromJson(
									text, type);
						}
					}
				});
	}

}
