/*
 * Turns the fields of a read-only customizable layout into actions. showLayout loads the page, and
 * for each field setupFieldIcon shows a right-hand icon chosen by the field type and wires a click
 * that opens a record page, phone popup, map, browser, chat app or mail client. A field's display
 * text is stored under its name in the value map, and for lookups the record id is stored under
 * the name plus "-value". The labels, targets and numbers of the latest phone popup live in static
 * fields: showPhoneOptions resets them, splitPhoneNumbers fills them and the popup's click handler
 * reads them later, so a newer popup replaces what an older one would read.
 */
package com.velnorel.privatization.activity.customizable;

import android.Manifest;
import android.content.ActivityNotFoundException;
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
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.CustomizableLayoutActivity;
import com.velnorel.privatization.activity.OnViewClickListener;
import com.velnorel.privatization.activity.crm.account.AccountHomePageActivity;
import com.velnorel.privatization.activity.crm.account.ContactHomePageActivity;
import com.velnorel.privatization.activity.crm.approval.ApprovalDetailActivity;
import com.velnorel.privatization.activity.crm.dynamic.FreshDetailActivity;
import com.velnorel.privatization.activity.crm.event.EventViewGraphActivity;
import com.velnorel.privatization.activity.crm.map.ShowAddressOnMapActivity;
import com.velnorel.privatization.layout.components.customizable.NewBaseLayoutComponent;
import com.velnorel.privatization.model.CustomizableLayoutField;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.widget.quickaction.QuickActionPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FieldActionHelper {

	/**
	 * Passes an empty history id and layout type to loadReadOnlyPage and adds a field-init
	 * listener so every field gets its icon and click action. The other listeners are handed on
	 * unchanged.
	 */
	public static void showLayout(final Context context,
			final String entityName, String entityId,
			OnViewClickListener layoutLoadedListener,
			final CustomizableLayoutActivity.LayoutLoadListener layoutLoadListener,
			CustomizableLayoutActivity.MessageListener messageListener) {
		CustomizableLayoutActivity.loadReadOnlyPage(context, entityName,
				entityId, "", "", layoutLoadedListener, layoutLoadListener,
				new CustomizableLayoutActivity.FieldInitListener() {

					@Override
					public void onFieldInit(
							Context context,
							NewBaseLayoutComponent component,
							CustomizableLayoutField field,
							Map<String, String> fieldValues) {

						// entityName comes from showLayout, and fieldValues holds the whole
						// record, so a handler can read keys of fields other than its own.
						setupFieldIcon(context, component,
								field.getFieldName(), field.getFieldType(),
								field.getLookupEntity(), entityName, fieldValues);
					}
				}, messageListener);

	}

	private static void setupFieldIcon(final Context context,
			NewBaseLayoutComponent component, final String fieldName,
			final String fieldType, final String lookupEntity,
			final String entityName, final Map<String, String> fieldValues) {

		// If the component has no right-hand ImageView, the field gets neither an icon nor a click
		// action.
		ImageView iv = component.getDefaultImageView();

		// 如果存在右侧 ImageView 则显示它为可操作图标
		if (iv != null) {

			if (fieldType.equals("Lookup")) {

				// Lookups to these five entities get no icon. The click branch below checks the
				// same list, so the two lists have to change together.
				if ("User".equals(lookupEntity)
						|| "BusinessUnit".equals(lookupEntity)
						|| "Subject".equals(lookupEntity)
						|| "Area".equals(lookupEntity)
						|| "AuditFlowStep".equals(lookupEntity)) {
					// 不处理
				} else {
					iv.setImageResource(R.drawable.a_generic_button_right);
					iv.setVisibility(View.VISIBLE);
				}
			} else if (fieldType.equals("phone")
					|| fieldType.equals("mobilephone")) {

				iv.setImageResource(R.drawable.a_generic_button_phone);
				iv.setVisibility(View.VISIBLE);
			} else if (fieldType.equals("Location")) {

				iv.setImageResource(R.drawable.a_generic_button_location);
				iv.setVisibility(View.VISIBLE);
			} else if (fieldType.equals("url")) {

				iv.setImageResource(R.drawable.a_generic_button_view_link);
				iv.setVisibility(View.VISIBLE);
			} else if (fieldType.equals("qq")) {

				iv.setImageResource(R.drawable.a_generic_button_qq);
				iv.setVisibility(View.VISIBLE);
			} else if (fieldType.equals("email")) {

				iv.setImageResource(R.drawable.a_generic_button_email);
				iv.setVisibility(View.VISIBLE);
			}

			// The listener is attached whatever the type. Types with no action, such as the
			// excluded lookups, weibo, wechat or anything unmatched, fall through the branches and
			// do nothing.
			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (fieldType.equals("Lookup")) {

						if ("User".equals(lookupEntity)
								|| "BusinessUnit".equals(lookupEntity)
								|| "Subject".equals(lookupEntity)
								|| "Area".equals(lookupEntity)
								|| "AuditFlowStep".equals(lookupEntity)) {
							// 不处理
						} else {
							openRecord(context, lookupEntity, fieldName,
									entityName, v, fieldValues);
						}
					} else if (fieldType.equals("phone")
							|| fieldType.equals("mobilephone")) {

						showPhoneOptions(context, fieldName, entityName, v,
								fieldValues);
					} else if (fieldType.equals("Location")) {
						// 打开地图 查看地址
						openMap(context, fieldName, entityName, fieldValues);

					} else if (fieldType.equals("url")) {
						// The field value becomes the query of a fixed web search URL, so the
						// browser shows search results for the value instead of opening it as an
						// address.
						String url = fieldValues.get(fieldName);

						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						Uri content_url = Uri
								.parse("http://www.baidu.com/s?wd=" + url);
						intent.setData(content_url);
						context.startActivity(intent);
					} else if (fieldType.equals("qq")) {
						String value = fieldValues.get(fieldName);
						// Builds a chat URI from the field value. If no installed app handles the
						// scheme, startActivity throws ActivityNotFoundException and a toast is
						// shown instead.
						String url = "mqqwpa://im/chat?chat_type=wpa&uin="
								+ value;
						try {
							context.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse(url)));
						} catch (ActivityNotFoundException e) {
							ToastUtils.showToast(context,
									LocaleStrings.getString("relatedApplicationsAreNotInstalled"));
						}
					} else if (fieldType.equals("email")) {

						sendEmail(v, fieldName, fieldValues);
					} else if (fieldType.equals("weibo")) {
					} else if (fieldType.equals("wechat")) {
					}
				}
			});
		}
	}

	/**
	 * Account opens its page straight from the map values, while Contact first fetches the
	 * contact's name and account from the server. Every other entity is routed by its id, as
	 * described below.
	 */
	protected static void openRecord(Context context, String lookupEntity,
			String fieldName, String entityName, View v,
			Map<String, String> fieldValues) {

		Intent intent = null;
		if ("Account".equals(lookupEntity)) {
			intent = new Intent(context, AccountHomePageActivity.class);

			// The "-value" key holds the record id and the plain field name holds its display
			// text.
			intent.putExtra("accountId", fieldValues.get(fieldName + "-value"));
			intent.putExtra("accountName", fieldValues.get(fieldName));
			context.startActivity(intent);

		} else if ("Contact".equals(lookupEntity)) {
			String contactId = fieldValues.get(fieldName + "-value");
			openContactDetail(context, contactId, v);
		} else {
			// The id's first four characters pick the screen: "004-" events, "014-" fresh posts,
			// "011-" approvals, anything else the generic page. A missing or empty id opens
			// nothing.
			String fieldValue = fieldValues.get(fieldName + "-value");
			if (fieldValue == null || fieldValue.length() == 0) {
				return;
			}

			intent = new Intent();
			if (fieldValue.startsWith("004-")) {

				intent.setClass(context, EventViewGraphActivity.class);
				intent.putExtra("activityId", fieldValue);
				intent.putExtra("eventMsgParam", "eventMsgParam");
			} else if (fieldValue.startsWith("014-")) {

				intent.setClass(context, FreshDetailActivity.class);
				intent.putExtra("activityId", fieldValue);
				intent.putExtra("eventMsgParam", "eventMsgParam");
			} else if (fieldValue.startsWith("011-")) {

				intent.setClass(context, ApprovalDetailActivity.class);
				intent.putExtra("approvalId", fieldValue);
				intent.putExtra("approvalParam", "approvalNOCommentParam");
			} else {

				// entityName here is the lookup's target entity, not the entity of the page being
				// shown.
				intent.setClass(context, GenericHomePageActivity.class);
				intent.putExtra("entityName", lookupEntity);
				intent.putExtra("entityId", fieldValue);
			}
			context.startActivity(intent);
		}
	}

	/**
	 * Queries one Contact row by id, the newest by createdOn, and opens the contact page with the
	 * name and account taken from the response. It uses the clicked view's context for toasts and
	 * the new activity.
	 */
	private static void openContactDetail(Context context,
			final String contactId, final View v) {

		RequestParams params = new RequestParams();
		params.put("firstResult", 0);
		params.put("maxResults", 1);
		params.put("entityName", "Contact");
		params.put("fieldNames", "contactName@@@accountId");
		// The id is embedded in a quoted criteria literal, so apostrophes are doubled first. For
		// example, O'Neil becomes O''Neil. A null id is formatted as the text null.
		params.put("criteria", String.format(
				" (contactId='%s') order by createdOn desc ",
				quoteCriteriaValue(contactId)));

		HttpUtils.sendRequest("mobileApp/queryListView", params,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(String response) {

						// A server error shows its message, or an empty string if the response
						// carries none.
						if (JsonUtils.hasError(response)) {
							Toast.makeText(v.getContext(),
									JsonUtils.getErrorMessageOrDefault(response, ""),
									Toast.LENGTH_SHORT).show();
						} else {

							List<Map<String, String>> data = JsonUtils.parseQueryResult(response)
									.getData();

							// An empty result shows a no-data toast. Otherwise only the first row
							// is used, which is the only one requested.
							if (data.size() > 0) {
								Map<String, String> item = data.get(0);
								Intent intent = new Intent(v.getContext(),
										ContactHomePageActivity.class);

								intent.putExtra("contactId", contactId);
								intent.putExtra("contactName",
										item.get("contactName"));

								// The response uses the same convention as fieldValues: the
								// account id is under "accountId-value" and its display name is
								// under "accountId".
								intent.putExtra("accountId",
										item.get("accountId-value"));
								intent.putExtra("accountName",
										item.get("accountId"));
								v.getContext().startActivity(intent);
							} else {
								Toast.makeText(v.getContext(),
										LocaleStrings.getString("temporarilyNoData"),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
	}

	/**
	 * Doubles single quotes so a value cannot close the criteria string literal; null passes
	 * through as null.
	 */
	private static String quoteCriteriaValue(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	// fieldName是拿到这一栏的名字（如手机or电话）
	private static void showPhoneOptions(final Context context,
			String fieldName, final String entityName, View v,
			Map<String, String> fieldValues) {

		// A null or empty value shows a no-phone toast. A value containing "****" is treated as
		// masked and refused, and no popup is shown.
		String val = fieldValues.get(fieldName);

		if (val != null && !"".equals(val)) {
			if (val != null && val.contains("****")) {
				ToastUtils.showToast(context,
						LocaleStrings.getString("phoneNumberEncryptedUnableToOperate"));
			} else {
				// Fresh collections are created before splitPhoneNumbers, which only adds to them.
				// The popup handler later reads these same static fields.
				phoneTargets = new HashMap<String, String>();
				actionLabels = new ArrayList<String>();

				phoneNumbers = splitPhoneNumbers(val);

				QuickActionPopup
						.show(v.getContext(), v, actionLabels, null,
								new ItemClickListener() {

									@Override
									public void onItemClick(
											AdapterView<?> parent, View view,
											int position, long rowId) {

										// Maps the tapped label back to a number by finding the
										// first index i whose number the label contains, then uses
										// its suffix to pick "phoneSms"+i or "phoneCall"+i. For
										// the numbers ["13800000000","010-1234"], the third label,
										// 010-1234 with the call suffix, matches i=1 and dials
										// phoneCall1.
										String label = actionLabels
												.get(position);
										for (int i = 0; i < phoneNumbers.length; i++) {
											if (label.contains(phoneNumbers[i])) {

												Intent intent;
												// The suffixes are compared against the same
												// LocaleStrings texts that splitPhoneNumbers
												// appended, so both places must use the same keys.
												if (label
														.endsWith(LocaleStrings
																.getString("sendMessage"))) {

													intent = new Intent(
															Intent.ACTION_SENDTO,
															Uri.parse("smsto:"
																	+ phoneTargets
																			.get("phoneSms"
																					+ i)));
													view.getContext()
															.startActivity(
																	intent);
												} else if (label
														.endsWith(LocaleStrings
																.getString("makeCall"))) {

													// 拨打电话
													if (ContextCompat
															.checkSelfPermission(
																	context,
																	Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
														// ACTION_CALL dials at once and needs CALL_PHONE.
														// When the permission is not granted, only a toast
														// is shown and no permission request is made.
														intent = new Intent(
																Intent.ACTION_CALL,
																Uri.parse("tel:"
																		+ phoneTargets
																				.get("phoneCall"
																						+ i)));
														view.getContext()
																.startActivity(
																		intent);
													} else {
														ToastUtils.showToast(
																context,
																LocaleStrings
																		.getPermissionDeniedMessage(context));
													}
												}
												// Stops at the first number that matches, so at most
												// one intent is started per tap.
												break;
											}
										}
									}
								});
			}
		} else {
			ToastUtils.showToast(context,
					LocaleStrings.getString("noPhoneInfo"));
		}
	}

	/**
	 * 对字符串进行拆分 把电话或者手机分拆为单个放入允许的列表
	 */
	private static String[] splitPhoneNumbers(String val) {

		String phoneStr = "";
		if (val != null && !"".equals(val)) {
			// Turns each separator into an ASCII comma: ASCII comma, full-width comma, enumeration
			// comma, pipe, backslash and slash.
			val = val.replaceAll("[,|，|、|\\\\|\\/]", ",");
			phoneStr += phoneStr != "" ? "," + val : val;
		}
		// The split runs on the normalized value. An empty value would give a single empty
		// element.
		String[] fields = phoneStr.toString().split(",");

		for (int i = 0; i < fields.length; i++) {
			// Numbers of 11 digits starting with 1 get both a call and a message label. Everything
			// else gets only a call label. For example, "13800000000/010-1234" gives three labels:
			// call and message for the first number, and call for the second.
			if (fields[i].matches("^(1[0-9])\\d{9}$")) {
				actionLabels.add(fields[i] + "  " + LocaleStrings.getString("makeCall"));
				actionLabels
						.add(fields[i] + "  " + LocaleStrings.getString("sendMessage"));

				// Keys carry the number's index in fields, which is also its index in the returned
				// phoneNumbers array. That shared index lets the popup handler find the target
				// again.
				phoneTargets.put("phoneCall" + i, fields[i]);
				phoneTargets.put("phoneSms" + i, fields[i]);
			} else {
				actionLabels.add(fields[i] + "  " + LocaleStrings.getString("makeCall"));
				phoneTargets.put("phoneCall" + i, fields[i]);
			}

		}
		// The returned array becomes phoneNumbers, so its order must match the indexes used in the
		// keys above.
		return fields;

	}

	/**
	 * phoneTargets maps "phoneCall<i>" and "phoneSms<i>" to the number at index i. actionLabels is
	 * the popup's label list, in display order.
	 */
	private static Map<String, String> phoneTargets;
	private static ArrayList<String> actionLabels;
	private static String[] phoneNumbers;

	private static void openMap(Context context, String fieldName,
			String entityName, Map<String, String> fieldValues) {

		// The value is either plain address text, which is opened as an address search, or
		// "text$$a,b", which is opened as a coordinate search.
		String address = fieldValues.get(fieldName);

		if (address == null) {
			Toast.makeText(context, "未找到该地址", Toast.LENGTH_LONG).show();
			return;
		}

		// For example, "Main St$$31.2,121.5" gives the address "Main St" and the numbers 31.2 and
		// 121.5, each parsed with Float.parseFloat.
		if (address.indexOf("$$") > -1) {
			String[] addresses = address.split("\\$\\$");
			address = addresses[0];
			// "text$$" splits to a single element because split drops trailing empty strings, so
			// it shows the not-found toast instead of opening the map.
			if (addresses.length > 1) {
				String[] arr = addresses[1].split(",");
				float radioLatitude = Float.parseFloat(arr[0]);
				float radioLongitude = Float.parseFloat(arr[1]);

				// 经纬度导航
				Intent intent = new Intent();

				intent.putExtra("longitude", radioLatitude);
				intent.putExtra("latitude", radioLongitude);
				intent.putExtra("address", address);
				intent.putExtra("searchType", "CoordinateSearch");
				intent.setClass(context, ShowAddressOnMapActivity.class);
				context.startActivity(intent);
			} else {
				Toast.makeText(context, "未找到该地址", Toast.LENGTH_LONG).show();
			}
		} else {

			Intent intent = new Intent(context, ShowAddressOnMapActivity.class);
			intent.putExtra("address", address);
			intent.putExtra("searchType", "AddressSearch");
			context.startActivity(intent);
		}
	}

	private static void sendEmail(View v, String fieldName,
			Map<String, String> fieldValues) {

		String address = fieldValues.get(fieldName);
		address = "mailto:" + address;
		Intent intent = null;

		Uri uri = Uri.parse(address);
		intent = new Intent();
		intent = new Intent(Intent.ACTION_SENDTO, uri);

		PackageManager pm = v.getContext().getPackageManager();
		// Counts the activities that can handle the mailto intent. With none, a toast is shown.
		// With several, a chooser is shown. With exactly one, it is started directly.
		List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);

		if (infos.size() < 1) {
			ToastUtils.showToast(v.getContext(),
					LocaleStrings.getString("relatedApplicationsAreNotInstalled"));
		} else if (infos.size() > 1) {
			Intent intent1 = Intent.createChooser(intent,
					LocaleStrings.getString("selectTheApplication"));
			v.getContext().startActivity(intent1);
		} else {
			v.getContext().startActivity(intent);
		}
	}
}
