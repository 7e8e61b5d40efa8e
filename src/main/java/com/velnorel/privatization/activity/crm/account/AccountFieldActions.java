/*
 * Adds tap actions and icons to the fields of a read-only account (or other entity) layout, driven
 * by each field's name and type. openFieldLayout loads the page and, for every field it
 * initialises, first asks the server whether company business-info lookup is enabled; the answer
 * goes into the static businessInfoEnabled, and only then is setupFieldIcon run, so that
 * setupCompanyInfoIcon reads a current value. Tapping a field icon leads to a web search or web
 * page, a map, an entity or contact screen, a call or SMS popup, a chat app or an email app. The
 * phone popup keeps its state in three static fields that showPhoneActions rebuilds on each tap
 * and its item callback reads later.
 */
package com.velnorel.privatization.activity.crm.account;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.popup.menu.listener.ItemClickListener;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.CustomizableLayoutActivity;
import com.velnorel.privatization.activity.OnViewClickListener;
import com.velnorel.privatization.activity.common.MyMessageWebViewActivity;
import com.velnorel.privatization.activity.crm.approval.ApprovalDetailActivity;
import com.velnorel.privatization.activity.crm.dynamic.FreshDetailActivity;
import com.velnorel.privatization.activity.crm.event.EventViewGraphActivity;
import com.velnorel.privatization.activity.crm.map.ShowAddressOnMapActivity;
import com.velnorel.privatization.activity.customizable.GenericHomePageActivity;
import com.velnorel.privatization.layout.components.customizable.NewBaseLayoutComponent;
import com.velnorel.privatization.model.CustomizableLayoutField;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.widget.quickaction.QuickActionPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class AccountFieldActions {

	/**
	 * Shared flag holding the server's "enableBusinessInfo" value as text; only the exact string
	 * "true" turns on the company-info icon, and a failed request resets it to "false".
	 */
	private static String businessInfoEnabled = "false";

	/**
	 * Loads the page with no extra parameters and hooks a FieldInitListener, so the business-info
	 * check and icon setup run once for every field the page initialises.
	 */
	public static void openFieldLayout(final Context context,
			final String entityName, String accountId, OnViewClickListener vl,
			CustomizableLayoutActivity.LayoutLoadListener callback, CustomizableLayoutActivity.MessageListener ml) {
		CustomizableLayoutActivity.loadReadOnlyPage(context, entityName,
				accountId, "", "", vl, callback,
				new CustomizableLayoutActivity.FieldInitListener() {
					@Override
					public void onFieldInit(final Context context,
							NewBaseLayoutComponent itemComponent,
							CustomizableLayoutField itemField,
							final Map<String, String> data) {
						// The third argument is the field's lookup entity, which the methods below
						// receive under the parameter name fieldLabel and compare against entity
						// names such as "Account" and "Contact".
						checkBusinessInfoEnabled(context, itemComponent,
								itemField.getFieldName(),
								itemField.getFieldType(),
								itemField.getLookupEntity(), entityName, data);
					}
				}, ml);
	}

	/**
	 * Sends one request for each field, and setupFieldIcon runs inside the response callbacks so
	 * that businessInfoEnabled has been updated before it is read.
	 */
	private static void checkBusinessInfoEnabled(final Context context,
			final NewBaseLayoutComponent itemComponent,
			final String fieldName, final String fieldType, final String fieldLabel, final String entityType,
			final Map<String, String> data) {
		HttpUtils.sendRequest("MobileBusinessCircle/getEnableBusinessInfo",
				null, new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {

						// On an error response the message is shown and setupFieldIcon is not
						// called, so this field gets neither its icons nor its click listener.
						if (JsonUtils.isErrorResponse(response)) {

							Toast.makeText(context,
									JsonUtils.getErrorMessage(response, ""),
									Toast.LENGTH_SHORT).show();

						} else {

							businessInfoEnabled = JsonUtils.getValue(
										response, "enableBusinessInfo");

							setupFieldIcon(context, itemComponent, fieldName, fieldType, fieldLabel, entityType, data);

						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

						// A network failure still sets up the field, but with company info treated
						// as disabled.
						businessInfoEnabled = "false";
						
						setupFieldIcon(context, itemComponent, fieldName, fieldType, fieldLabel, entityType, data);

					}
				});
	}

	private static void setupFieldIcon(final Context context,
			final NewBaseLayoutComponent itemComponent, final String fieldName,
			final String fieldType, final String fieldLabel,
			final String entityType, final Map<String, String> data) {

		ImageView defaultImageView = itemComponent.getDefaultImageView();

		ImageView icImageView = itemComponent.getIcImageView();
		
		// Both icons depend on the default image view: a component without one gets no icon and no
		// click handling, even if it has an info icon view.
		if (defaultImageView != null) {

			if (icImageView != null) {

				setupCompanyInfoIcon(context, fieldName, data, icImageView);

			}

			// The field-name checks for accountName, shortName and address come before every type
			// check, so an address field of type Location, for example, takes the address branch;
			// the click listener below keeps the same order so that each icon matches its action.
			if (fieldName.equals("accountName")) {

				defaultImageView.setImageResource(R.drawable.a_generic_button_baidu);

				defaultImageView.setVisibility(View.VISIBLE);

			} else if (fieldName.equals("shortName")) {

				defaultImageView.setImageResource(R.drawable.a_generic_button_view_link);

				defaultImageView.setVisibility(View.VISIBLE);

			} else if (fieldName.equals("address")) {

				defaultImageView.setImageResource(R.drawable.a_generic_button_location);

				defaultImageView.setVisibility(View.VISIBLE);

			} else if (fieldType.equals("Picture")
					|| fieldType.equals("attachment")) {

				// Picture and attachment fields hide the icon, while types that match no branch
				// leave its visibility as the layout set it.
				defaultImageView.setVisibility(View.GONE);

			} else if (fieldType.equals("Lookup")) {

				// Lookups to User, BusinessUnit, Subject or Area get no arrow icon, and the click
				// handler skips the same four entities.
				if (!"User".equals(fieldLabel) && !"BusinessUnit".equals(fieldLabel)
						&& !"Subject".equals(fieldLabel) && !"Area".equals(fieldLabel)) {

					defaultImageView.setImageResource(R.drawable.a_generic_button_right);

					defaultImageView.setVisibility(View.VISIBLE);

				}

			} else if (fieldType.equals("phone") || "phone".equals(fieldName) || fieldType.equals("mobilephone")) {

				defaultImageView.setImageResource(R.drawable.a_generic_button_phone);

				defaultImageView.setVisibility(View.VISIBLE);

			} else if (fieldType.equals("Location")) {

				defaultImageView.setImageResource(R.drawable.a_generic_button_location);

				defaultImageView.setVisibility(View.VISIBLE);

			} else if (fieldType.equals("url")) {

				defaultImageView.setImageResource(R.drawable.a_generic_button_view_link);

				defaultImageView.setVisibility(View.VISIBLE);

			} else if (fieldType.equals("qq")) {

				defaultImageView.setImageResource(R.drawable.a_generic_button_qq);

				defaultImageView.setVisibility(View.VISIBLE);

			} else if (fieldType.equals("email")) {

				defaultImageView.setImageResource(R.drawable.a_generic_button_email);

				defaultImageView.setVisibility(View.VISIBLE);

			}

			// The listener is attached whatever the field type, but it acts only for the cases
			// handled below.
			defaultImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					if (fieldName.equals("accountName")) {

						// The raw field value is appended to a web search query, and the result
						// opens in the in-app web view.
						String baiduUrl = "http://www.baidu.com/s?wd="
								+ data.get(fieldName);

						Intent baiduIntent = new Intent(context,
								MyMessageWebViewActivity.class);
						baiduIntent.putExtra("loadUrl", baiduUrl);
						context.startActivity(baiduIntent);

					} else if (fieldName.equals("shortName")) {

						String baiduUrl = "http://www.baidu.com/s?wd="
								+ data.get(fieldName);

						Intent baiduIntent = new Intent(context,
								MyMessageWebViewActivity.class);
						baiduIntent.putExtra("loadUrl", baiduUrl);
						context.startActivity(baiduIntent);

					} else if (fieldName.equals("address")) {

						openAddressMap(context, fieldName, entityType, data);

					} else if (fieldType.equals("Lookup")) {

						if (!"User".equals(fieldLabel) && !"BusinessUnit".equals(fieldLabel)
								&& !"Subject".equals(fieldLabel) && !"Area".equals(fieldLabel)) {

							openEntityDetail(context, fieldLabel, fieldName,
									entityType, v, data);
							
						}

					} else if (fieldType.equals("phone") || "phone".equals(fieldName)) {

						showPhoneActions(context, fieldName, entityType, v,
								data);

					} else if (fieldType.equals("mobilephone")) {

						showPhoneActions(context, fieldName, entityType, v,
								data);

					} else if (fieldType.equals("Location")) {

						openAddressMap(context, fieldName, entityType, data);

					} else if (fieldType.equals("url")) {

						String urlValue = data.get(fieldName);

						if (!urlValue.startsWith("http://")
								&& !urlValue.startsWith("https://")) {

							urlValue = "http://" + urlValue;

						}

						Intent urlIntent = new Intent(context,
								MyMessageWebViewActivity.class);
						urlIntent.putExtra("loadUrl", urlValue);
						context.startActivity(urlIntent);

					} else if (fieldType.equals("qq")) {

						// The field value becomes the id in a chat URI; the intent is started only
						// if some installed app resolves it, and otherwise a localized warning is
						// shown.
						String url = "mqqwpa://im/chat?chat_type=wpa&uin="
								+ data.get(fieldName);

						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));

						// 验证是否安装了手Q
						if (context.getPackageManager()
								.resolveActivity(intent,
										PackageManager.MATCH_DEFAULT_ONLY) != null) {

							context.startActivity(intent);

						} else {

							Toast.makeText(
									context,
									LocaleStrings.getString("relatedApplicationsAreNotInstalled"),
									Toast.LENGTH_LONG).show();

						}

					} else if (fieldType.equals("email")) {

						sendEmail(v, fieldName, data);

					} else if (fieldType.equals("weibo")) {

					} else if (fieldType.equals("wechat")) {

					}

				}

			});

		}
		
	}

	private static void setupCompanyInfoIcon(final Context context,
			final String fieldName, final Map<String, String> data,
			ImageView icImageView) {
		
		// Reads the flag written by checkBusinessInfoEnabled; the icon is only ever shown for the
		// accountName field and is otherwise left untouched.
		if ("true".equals(businessInfoEnabled)) {

			if (fieldName.equals("accountName")) {

				icImageView.setImageResource(R.drawable.a_generic_button_gongshang);

				icImageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						String term = data.get(fieldName);

						openBusinessInfo(context, term);

					}

				});
				
				icImageView.setVisibility(View.VISIBLE);
				
			}

		}

	}

	/**
	 * Looks up company records whose label matches the account name in the term parameter and
	 * opens the business-info screen with the chosen record's value as businessId.
	 */
	private static void openBusinessInfo(final Context context, final String term) {

		RequestParams params = new RequestParams();
		params.put("term", term);
		
		HttpUtils.sendRequest(
				"MobileBusinessCircle/queryBusinessInfoList",
				params, new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {

						boolean hit = false;

						String value = "";

						if (JsonUtils.isErrorResponse(response)) {

							ToastUtils.showToast(context, JsonUtils.getErrorMessage(response, ""));

						} else {

							List<HashMap<String, String>> resultList = JsonUtils
									.fromJson(response,
											new TypeToken<List<HashMap<String, String>>>() {
											});

							// A single result is taken at once, without comparing its label to the
							// term.
							if (resultList != null && resultList.size() == 1) {

								value = resultList.get(0).get("value");

								Intent intent = new Intent(context, AccountBusinessInfomationActivity.class);
								intent.putExtra("businessId", value);
								context.startActivity(intent);

							} else {

								// 多个匹配时取最后一个
								if (resultList != null)
								for (HashMap<String, String> busiInfo : resultList) {

									String label = busiInfo.get("label");

									if (term.equals(label)) {

										hit = true;

										value = busiInfo.get("value");

									}

								}

								// With zero or several results, only an entry whose label equals
								// the term exactly counts; the loop keeps the last such entry, and
								// a missing or empty value falls through to the "not matched"
								// toast.
								if (hit && value != null && !"".equals(value)) {

									Intent intent = new Intent(context, AccountBusinessInfomationActivity.class);
									intent.putExtra("businessId", value);
									context.startActivity(intent);

								} else {

									ToastUtils.showToast(context,LocaleStrings.getString("notMatchedToBusinessInformation"));

								}
							}
						}
					}
				});
	}

	/**
	 * Lookup data follows a pair convention: the display text is stored under the field name and
	 * the record id under the field name plus "-value", so a field "parentAccount" gives its id
	 * from "parentAccount-value".
	 */
	protected static void openEntityDetail(final Context context,
			String lookupEntity, String fieldNameValue, final String entityName,
			final View v, final Map<String, String> data) {
		if ("Account".equals(lookupEntity)) {

			Intent intent = new Intent(context, AccountHomePageActivity.class);
			// Account lookups open the account home page directly, without a server round trip.
			intent.putExtra("accountId", data.get(fieldNameValue + "-value"));
			intent.putExtra("accountName", data.get(fieldNameValue));
			context.startActivity(intent);

		} else if ("Contact".equals(lookupEntity)) {

			String contactId = data.get(fieldNameValue + "-value");

			openContactDetail(context, contactId, v);

		} else {

			String entityId = data.get(fieldNameValue + "-value");
			Intent intent = new Intent();
			// The first four characters of the id choose the screen. An id shorter than four
			// characters, or a missing id, opens nothing.
			if (entityId == null || entityId.length() < 4) {
				return;
			}
			// The id prefix picks the screen: "004-" opens the event view, "014-" the fresh-detail
			// view and "011-" the approval view without comments; any other prefix falls back to
			// the generic home page, which needs the lookup entity name as well as the id.
			if ("004-".equals(entityId.substring(0, 4))) {// 事件，跳转至查看详情
				intent.setClass(context, EventViewGraphActivity.class);
				intent.putExtra("activityId", entityId);
				intent.putExtra("eventMsgParam", "eventMsgParam");
			} else if ("014-".equals(entityId.substring(0, 4))) {// 动态，跳转至查看详情
				intent.setClass(context, FreshDetailActivity.class);
				intent.putExtra("activityId", entityId);
				intent.putExtra("eventMsgParam", "eventMsgParam");
			} else if("011-".equals(entityId.substring(0, 4))){ // 审批实体
				intent.setClass(context, ApprovalDetailActivity.class);
				intent.putExtra("approvalId", entityId);
				intent.putExtra("approvalParam", "approvalNOCommentParam");
			}else {
				// 其它实体，请使用通用的实体首页
				intent.setClass(context, GenericHomePageActivity.class);
				intent.putExtra("entityName", lookupEntity);
				intent.putExtra("entityId", entityId);
			}
			context.startActivity(intent);
		}
	}

	/**
	 * Fetches the contact's name and company before opening the contact home page; both toasts and
	 * the new screen use the passed view's context, not a separate Context.
	 */
	private static void openContactDetail(final Context context,
			final String contactId, final View mAddContactCard) {

		// 此处请求联系人的信息，控制跳转至查看详情
		RequestParams params = new RequestParams();
		params.put("firstResult", 0);
		params.put("maxResults", 1);
		params.put("entityName", "Contact");
		params.put("fieldNames", "contactName@@@accountId");
		// Asks for at most one row with contactName and accountId, filtered on the contact id,
		// newest first.
		params.put("criteria", String.format(
				" (contactId='%s') " + "order by createdOn desc ", contactId));

		HttpUtils.sendRequest("mobileApp/queryListView", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						if (JsonUtils.isErrorResponse(response)) {

							Toast.makeText(mAddContactCard.getContext(),
									JsonUtils.getErrorMessage(response, ""),
									Toast.LENGTH_SHORT).show();

						} else {

							List<Map<String, String>> data = JsonUtils
									.parseListView(response).getData();

							// Only the first row is used, and an empty list shows the "no data"
							// toast instead of opening a page.
							if (data.size() > 0) {

								Intent intent = new Intent(mAddContactCard
										.getContext(),
										ContactHomePageActivity.class);

								intent.putExtra("contactId", contactId);
								intent.putExtra("contactName", data.get(0).get(
										"contactName"));

								// The account id is read from "accountId-value" and the account
								// name from "accountId", matching the display/id pair convention.
								intent.putExtra("accountId", data.get(0).get(
										"accountId-value"));
								intent.putExtra("accountName", data.get(0).get(
										"accountId"));

								mAddContactCard.getContext().startActivity(
										intent);

							} else {

								Toast.makeText(mAddContactCard.getContext(),
										LocaleStrings.getString("noData"),
										Toast.LENGTH_SHORT).show();

							}

						}
					}
				});

	}

	private static Map<String, String> phoneNumberMap;

	private static ArrayList<String> choiceLabels;

	private static String[] phoneNumbers;

	/**
	 * Empty or missing numbers show "no phone info", and values containing "****" count as masked
	 * and are refused; otherwise a popup lists one entry per action for each number.
	 */
	private static void showPhoneActions(final Context context, String fieldName, final String entityName,
			final View v, final Map<String, String> data) {

		String phoneNumber = data.get(fieldName);

		if (phoneNumber != null && !"".equals(phoneNumber)) {

			if (phoneNumber != null && phoneNumber.contains("****")) {

				ToastUtils.showToast(context, LocaleStrings.getString("phoneNumberEncryptedUnableToOperate"));

			} else {

				// The three static fields must be reset before splitPhoneNumbers runs, because
				// that method appends to choiceLabels and phoneNumberMap instead of creating them.
				phoneNumberMap = new HashMap<String, String>();

				choiceLabels = new ArrayList<String>();

				phoneNumbers = splitPhoneNumbers(phoneNumber);

				ItemClickListener callback = new ItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapterView, View view,
							int pos, long arg3) {
						// The tapped label is matched back to a number by substring. For example,
						// with numbers "13800000000" and "010-1234" the labels are call and
						// message for the first number, then call for the second, so position 2
						// matches index 1 and dials phoneCall1.
						String choiceLabel = choiceLabels.get(pos);
						for (int i = 0; i < phoneNumbers.length; i++) {
							if (choiceLabel.contains(phoneNumbers[i])) {
								if (choiceLabel
										.endsWith(LocaleStrings.getString("sendMessage"))) {
									Intent smsIntent = new Intent(
											Intent.ACTION_SENDTO,
											Uri.parse("smsto:"
													+ phoneNumberMap
															.get("phoneSms" + i)));
									view.getContext().startActivity(smsIntent);

								} else if (choiceLabel
										.endsWith(LocaleStrings.getString("makeCall"))) {
									dialMobile(context,
											phoneNumberMap.get("phoneCall" + i),
											view);
								}
								break;
							}
						}
					}
				};

				// The popup is anchored to the tapped icon and lists choiceLabels in the order
				// splitPhoneNumbers built them, which keeps positions in step with the callback.
				QuickActionPopup.show(v.getContext(), v, choiceLabels, null,
						callback);

			}
		} else {

			ToastUtils.showToast(context, LocaleStrings.getString("noPhoneInfo"));

		}
	}

	/**
	 * Asks the server to start the call; the response says by its keys which outcome applies.
	 */
	private static void dialMobile(final Context context,
			final String mobilePhone, final View view) {
		RequestParams params = new RequestParams();
		params.put("msgContent", mobilePhone);

		HttpUtils.sendRequest("Dial/dialWithMobile", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						if (JsonUtils.isErrorResponse(response)) {

							ToastUtils.showToast(context, JsonUtils.getErrorMessage(response, ""));

						} else {

							// Keys are checked in a fixed order and only the first present key is
							// acted on; an error code under cmdError or dialError goes to
							// showDialError.
							if (JsonUtils.hasKey(response, "nulltoken")) {
								// 获取53KF token值失败
								ToastUtils.showToast(context, 
										LocaleStrings.getString("get53KFTokenFailed")
								);

							} else if (JsonUtils.hasKey(response, "nullNumber")) {
								// 电话号码为空
								ToastUtils.showToast(context,
										LocaleStrings.getString("PhomeNumberIsEmpty")
								);

							} else if (JsonUtils.hasKey(response, "cmdError")) {
								
								String errorCode = JsonUtils.getValue(response, "cmdError");
								showDialError(context, errorCode);

							} else if (JsonUtils.hasKey(response, "dialError")) {
								// 报错信息处理
								String errorCode = JsonUtils.getValue(response, "dialError");
								showDialError(context, errorCode);
								
							} else if (JsonUtils.hasKey(response, "commonUser")) {
								
								// 用户为普通用户
								if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) 
										== PackageManager.PERMISSION_GRANTED) {
									// For a common user the device dials the number itself, which
									// needs the CALL_PHONE permission at runtime; without it only
									// a localized permission message is shown.
									Intent intent = new Intent(Intent.ACTION_CALL, 
											Uri.parse("tel:" + mobilePhone)
									);
									context.startActivity(intent);
								} else {
									// permission not granted, show warning message
									ToastUtils.showToast(context,
										LocaleStrings.getPermissionDeniedMessage(context)
									);
								}

							} else if (JsonUtils.hasKey(response, "success")) {

							}
						}
					}
				});

	}
	
	private static void showDialError(Context context, String errorCode) {

		// Maps the server's numeric code to a localized message; codes not listed show nothing.
		switch (Integer.parseInt(errorCode)) {
		// 内部错误提示信息
		case 413:
			ToastUtils.showToast(context,  
					LocaleStrings.getString("interfaceCallTokenFailed")
			);
			break;

		case 414:
			ToastUtils.showToast(context,
					LocaleStrings.getString("interfaceCallTokenExpires")
			);
			break;

		case 502:
			ToastUtils.showToast(context,
					LocaleStrings.getString("systemError")
			);
			break;

		case 1000:
			ToastUtils.showToast(context,
					LocaleStrings.getString("phoneButtonLocked")
			);
			break;

		case 1001:
			ToastUtils.showToast(context,
					LocaleStrings.getString("phoneNumberNotFouned")
			);
			break;

		case 1002:
			ToastUtils.showToast(context, 
					LocaleStrings.getString("callFailed")
			);
			break;

		}

	}

	/**
	 * Splits a multi-number field into separate numbers and fills choiceLabels and phoneNumberMap
	 * as a side effect, so callers must reset both first.
	 */
	private static String[] splitPhoneNumbers(String phoneNumber) {
		String temp = "";
		if (phoneNumber != null && !"".equals(phoneNumber)) {
			// The character class treats the ASCII comma, pipe, full-width comma, ideographic
			// comma, backslash and slash all as separators; for example "13800000000/010-1234"
			// becomes "13800000000,010-1234".
			phoneNumber = phoneNumber.replaceAll("[,|，|、|\\\\|\\/]", ",");
			temp += temp != "" ? "," + phoneNumber : phoneNumber;
		}
		// Splitting on commas yields the numbers indexed from 0; that index is also the suffix of
		// the phoneCall and phoneSms map keys.
		String[] numbers = temp.toString().split(",");

		for (int i = 0; i < numbers.length; i++) {
			// Only 11-digit numbers starting with 1 get a message option as well as a call option;
			// every other string gets only a call option.
			if (numbers[i].matches("^(1[0-9])\\d{9}$")) {
				choiceLabels.add(numbers[i] + "  "
						+ LocaleStrings.getString("makeCall"));
				choiceLabels.add(numbers[i] + "  "
						+ LocaleStrings.getString("sendMessage"));
				phoneNumberMap.put("phoneCall" + i, numbers[i]);
				phoneNumberMap.put("phoneSms" + i, numbers[i]);
			} else {
				choiceLabels.add(numbers[i] + "  "
						+ LocaleStrings.getString("makeCall"));
				phoneNumberMap.put("phoneCall" + i, numbers[i]);
			}
		}
		return numbers;
	}

	/**
	 * Opens the map screen searching by address text; for Account the shown name is accountName,
	 * while other entities pass their accountId value as the name.
	 */
	private static void openAddressMap(final Context context, String fieldName,
			String entityName, Map<String, String> data) {
		if (entityName.equals("Account")) {
			String city = data.get("city");
			String addr = data.get(fieldName);
			// Only the text before the first "$$" is used as the address, so "A$$B" is searched as
			// "A".
			if (addr.contains("$$")) {
				addr = addr.split("\\$\\$")[0];
			}
			String addcomp = data.get("accountName");
			String phone;
			if (data.containsKey("phone")) {
				phone = data.get("phone");
			} else if (data.containsKey("phone2")) {
				phone = data.get("phone2");
			}
			Intent intent = new Intent(context, ShowAddressOnMapActivity.class);
			intent.putExtra("address", addr);
			intent.putExtra("accountName", addcomp);
			intent.putExtra("searchType", "AddressSearch");
			context.startActivity(intent);

		} else {
			String city = data.get("city");
			String addr = data.get(fieldName);
			if (addr.contains("$$")) {
				addr = addr.split("\\$\\$")[0];
			}
			String addcomp = data.get("accountId");
			String phone;
			if (data.containsKey("phone")) {
				phone = data.get("phone");
			} else if (data.containsKey("mobilePhone")) {
				phone = data.get("mobilePhone");
			}
			Intent intent = new Intent(context, ShowAddressOnMapActivity.class);
			intent.putExtra("address", addr);
			intent.putExtra("accountName", addcomp);
			intent.putExtra("searchType", "AddressSearch");
			context.startActivity(intent);
		}
	}

	/**
	 * Resolves the mailto intent first: with no handler a toast is shown, with several a chooser
	 * is offered, and with exactly one it is started directly.
	 */
	private static void sendEmail(View v, String fieldName,
			Map<String, String> data) {
		Uri uri = Uri.parse("mailto:" + data.get(fieldName));
		Intent mailIntent = new Intent();
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		List<ResolveInfo> resInfo = v
				.getContext()
				.getPackageManager()
				.queryIntentActivities(it, 0);

		if (resInfo.size() < 1) {

			ToastUtils.showToast(v.getContext(), LocaleStrings.getString("relatedApplicationsAreNotInstalled"));

		} else if (resInfo.size() > 1) {

			Intent intent = Intent.createChooser(it, LocaleStrings.getString("selectTheApplication"));
			v.getContext().startActivity(intent);

		} else {

			v.getContext().startActivity(it);

		}
	}

}
