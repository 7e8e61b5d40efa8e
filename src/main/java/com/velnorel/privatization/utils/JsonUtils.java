/*
 * Reads server responses with org.json and binds them to model classes with Gson. The org.json
 * checks parse the text again on each call through toObject, which gives null for anything that is
 * not an object, so hasKey, hasError, getString and getBoolean answer false or the default on
 * null, malformed or array input instead of throwing. The Gson helpers let Gson's parse exceptions
 * through. Most public methods are other names that delegate to one of these, so a change in
 * behaviour belongs in the delegate.
 */
package com.velnorel.privatization.utils;

import com.velnorel.privatization.model.CustomizableListViewJsonEntity;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.model.ResultRecordBean;
import com.velnorel.privatization.model.crm.account.DynamicAccountExpandableListViewJsonEntity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 服务器JSON应答的解析与判断.
 * 应答是一个JSON对象：出错时带"error"字段（值为提示信息），其它字段由各接口约定.
 */
public class JsonUtils {

	/**
	 * One shared instance; Gson objects are thread-safe, so callbacks on any thread can use it.
	 */
	private static final Gson gson = new Gson();

	/**
	 * 应答是否为JSON对象或数组
	 */
	public static boolean isJson(String json) {
		if (json == null) {
			return false;
		}
		String s = json.trim();
		// The prefix check rejects bare values that JSONTokener would otherwise accept, such as a
		// quoted string or a number.
		if (!(s.startsWith("{") || s.startsWith("["))) {
			return false;
		}
		try {
			// Only the first value is parsed, so text after a complete value is not checked: "{}
			// tail" still counts as JSON.
			new JSONTokener(s).nextValue();
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	public static boolean isValidJson(String json) {
		return isJson(json);
	}

	public static boolean isValid(String json) {
		return isJson(json);
	}

	public static boolean isValidResponse(String json) {
		return isJson(json);
	}

	/**
	 * Like isSuccess(String), this checks only the syntax: an object carrying an "error" field
	 * still returns true.
	 */
	public static boolean isResponseOk(String json) {
		return isJson(json);
	}

	public static boolean isSuccess(String json) {
		return isJson(json);
	}

	private static JSONObject toObject(String json) {
		if (json == null) {
			return null;
		}
		try {
			Object value = new JSONTokener(json.trim()).nextValue();
			// An array, a bare value or malformed text all become null, so callers only need to
			// check for null.
			return value instanceof JSONObject ? (JSONObject) value : null;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * 是否含有某个字段
	 */
	public static boolean hasKey(String json, String key) {
		JSONObject obj = toObject(json);
		// has() is true even when the value is JSON null.
		return obj != null && obj.has(key);
	}

	public static boolean hasField(String json, String key) {
		return hasKey(json, key);
	}

	public static boolean containsKey(String json, String key) {
		return hasKey(json, key);
	}

	public static boolean contains(String json, String key) {
		return hasKey(json, key);
	}

	public static boolean containsError(String json, String key) {
		return hasKey(json, key);
	}

	public static boolean isResult(String json, String key) {
		return hasKey(json, key);
	}

	/**
	 * 应答是否为错误（含"error"字段）
	 */
	public static boolean hasError(String json) {
		// True whenever the field exists, whatever its value: {"error":""} and {"error":null} both
		// count as errors.
		return hasKey(json, "error");
	}

	public static boolean isError(String json) {
		return hasError(json);
	}

	public static boolean isErrorResponse(String json) {
		return hasError(json);
	}

	public static boolean isErrorResult(String json) {
		return hasError(json);
	}

	/**
	 * 取某个字段的值（字符串），没有时返回defaultValue
	 */
	public static String getString(String json, String key, String defaultValue) {
		JSONObject obj = toObject(json);
		// isNull is also true for a missing key, so JSON null and absence both give defaultValue;
		// present values are converted to text, so {"n":5} gives "5".
		if (obj == null || !obj.has(key) || obj.isNull(key)) {
			return defaultValue;
		}
		return obj.optString(key);
	}

	public static String getString(String json, String key) {
		return getString(json, key, "");
	}

	public static String getValue(String json, String key) {
		return getString(json, key);
	}

	public static String getField(String json, String key) {
		return getString(json, key);
	}

	public static String getFieldValue(String json, String key) {
		return getString(json, key);
	}

	public static String getData(String json, String key) {
		return getString(json, key);
	}

	public static String getMessageField(String json, String key) {
		return getString(json, key);
	}

	public static String getResultMessage(String json, String key) {
		return getString(json, key);
	}

	public static String getMessage(String json, String key) {
		return getString(json, key);
	}

	public static boolean getBoolean(String json, String key) {
		JSONObject obj = toObject(json);
		// optBoolean accepts true or the string "true" in any letter case; anything else, a
		// missing key or input that is not an object gives false.
		return obj != null && obj.optBoolean(key, false);
	}

	/**
	 * 错误提示信息（"error"字段的值）
	 */
	public static String getErrorMessage(String json, String defaultValue) {
		return getString(json, "error", defaultValue);
	}

	public static String getErrorMessage(String json) {
		return getErrorMessage(json, "");
	}

	public static String getError(String json) {
		return getErrorMessage(json);
	}

	public static String getError(String json, String defaultValue) {
		return getErrorMessage(json, defaultValue);
	}

	public static String getErrorCode(String json) {
		return getErrorMessage(json);
	}

	public static String getErrorText(String json) {
		return getErrorMessage(json);
	}

	/**
	 * Unlike getMessage(json, key), this one-argument form always reads the "error" field.
	 */
	public static String getMessage(String json) {
		return getErrorMessage(json);
	}

	public static String extractMessage(String json) {
		return getErrorMessage(json);
	}

	public static String getErrorInfo(String json, String defaultValue) {
		return getErrorMessage(json, defaultValue);
	}

	public static String getErrorMessageOrDefault(String json, String defaultValue) {
		return getErrorMessage(json, defaultValue);
	}

	public static String getErrorOrDefault(String json, String defaultValue) {
		return getErrorMessage(json, defaultValue);
	}

	public static String getErrorWithDefault(String json, String defaultValue) {
		return getErrorMessage(json, defaultValue);
	}

	public static String getErrorMessageOr(String json, String defaultValue) {
		return getErrorMessage(json, defaultValue);
	}

	public static String getMessageOr(String json, String defaultValue) {
		return getErrorMessage(json, defaultValue);
	}

	/**
	 * JSON对象转为字符串Map（值一律转为字符串）；不是JSON对象时为空Map
	 */
	public static Map<String, String> toMap(String json) {
		return toStringMap(json);
	}

	public static Map<String, String> toStringMap(String json) {
		Map<String, String> map = new HashMap<String, String>();
		if (json == null) {
			return map;
		}
		try {
			// The JSONObject constructor accepts only an object, so array input falls to the catch
			// and returns an empty map.
			JSONObject obj = new JSONObject(json);
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Nested objects and arrays are stored as their JSON text and null as "":
				// {"a":1,"b":null,"c":[1]} becomes a="1", b="", c="[1]". HashMap does not keep the
				// key order.
				map.put(key, obj.isNull(key) ? "" : obj.get(key).toString());
			}
		} catch (JSONException e) {
			// A failure can come after some keys were added, so the map is emptied to make the
			// result all-or-nothing.
			map.clear();
		}
		return map;
	}

	public static Map<String, String> parseMap(String json) {
		return toStringMap(json);
	}

	public static Map<String, String> parseToMap(String json) {
		return toStringMap(json);
	}

	public static List<JSONObject> toList(JSONArray array) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				// getJSONObject throws JSONException if any element is not an object, and the
				// partly built list is lost.
				list.add(array.getJSONObject(i));
			}
		}
		return list;
	}

	/**
	 * Gson解析
	 */
	public static <T> T fromJson(String json, TypeToken<T> type) {
		return gson.fromJson(json, type.getType());
	}

	public static <T> T fromJson(String json, Class<T> type) {
		return gson.fromJson(json, type);
	}

	public static <T> T parse(String json, TypeToken<T> type) {
		return fromJson(json, type);
	}

	public static <T> T parseJson(String json, TypeToken<T> type) {
		return fromJson(json, type);
	}

	public static <T> T parseWithType(String json, TypeToken<T> type) {
		return fromJson(json, type);
	}

	public static <T> T parseList(String json, TypeToken<T> type) {
		return fromJson(json, type);
	}

	public static String toJson(Object value) {
		return gson.toJson(value);
	}

	public static String toJsonString(Object value) {
		return toJson(value);
	}

	/**
	 * mobileApp/queryListView 一类的返回：记录行、列表字段及显示字段
	 */
	public static DynamicListViewJsonEntity parseDynamicList(String json) {
		return fromJson(json, DynamicListViewJsonEntity.class);
	}

	public static DynamicListViewJsonEntity parseDynamicListView(String json) {
		return parseDynamicList(json);
	}

	public static DynamicListViewJsonEntity parseEntity(String json) {
		return parseDynamicList(json);
	}

	public static DynamicListViewJsonEntity parseListView(String json) {
		return parseDynamicList(json);
	}

	public static DynamicListViewJsonEntity parseListViewEntity(String json) {
		return parseDynamicList(json);
	}

	public static DynamicListViewJsonEntity parseQueryResult(String json) {
		return parseDynamicList(json);
	}

	public static DynamicListViewJsonEntity toDynamicListEntity(String json) {
		return parseDynamicList(json);
	}

	public static DynamicListViewJsonEntity toListViewEntity(String json) {
		return parseDynamicList(json);
	}

	public static <T> List<T> fromJsonList(String json, Class<T> type) {
		// The element type is erased at run time, so List<type> is rebuilt explicitly; a raw List
		// would make Gson fill the list with generic maps instead of instances of type.
		return gson.fromJson(json, TypeToken.getParameterized(List.class, type).getType());
	}

	public static <T> List<T> parseList(String json, Class<T> type) {
		return fromJsonList(json, type);
	}

	/**
	 * 自定义布局（mobileApp/queryCustomizableLayout、queryCustomizableEditListLayout）的应答
	 */
	public static com.velnorel.privatization.model.CustomizableLayoutJsonEntity parseLayoutEntity(String json) {
		return gson.fromJson(json, com.velnorel.privatization.model.CustomizableLayoutJsonEntity.class);
	}

	public static com.velnorel.privatization.model.CustomizableLayoutJsonEntity parseLayout(String json) {
		return parseLayoutEntity(json);
	}

	/**
	 * 可定制化列表（mobileApp/queryCustomizableListView）的应答
	 */
	public static com.velnorel.privatization.model.CustomizableListViewJsonEntity parseCustomizableList(String json) {
		return gson.fromJson(json, com.velnorel.privatization.model.CustomizableListViewJsonEntity.class);
	}

	public static com.velnorel.privatization.model.CustomizableListViewJsonEntity parseCustomizableListView(String json) {
		return parseCustomizableList(json);
	}

	/**
	 * 客户列表（mobileApp/queryListView 查询客户时）：客户行及按客户id分组的联系人
	 */
	public static DynamicAccountExpandableListViewJsonEntity parseAccountExpandableListViewEntity(String json) {
		return fromJson(json, DynamicAccountExpandableListViewJsonEntity.class);
	}

	public static DynamicAccountExpandableListViewJsonEntity parseAccountExpandableListEntity(String json) {
		return parseAccountExpandableListViewEntity(json);
	}

	public static DynamicAccountExpandableListViewJsonEntity parseDynamicAccountList(String json) {
		return parseAccountExpandableListViewEntity(json);
	}

	public static DynamicAccountExpandableListViewJsonEntity toAccountExpandableListEntity(String json) {
		return parseAccountExpandableListViewEntity(json);
	}

	public static DynamicAccountExpandableListViewJsonEntity parseAccountList(String json) {
		return parseAccountExpandableListViewEntity(json);
	}

	public static DynamicAccountExpandableListViewJsonEntity parseAccountListJson(String json) {
		return parseAccountExpandableListViewEntity(json);
	}

	public static DynamicListViewJsonEntity parseDynamicListEntity(String json) {
		return parseDynamicList(json);
	}

	public static DynamicListViewJsonEntity parseQueryListViewResult(String json) {
		return parseDynamicList(json);
	}

	/**
	 * 以记录（字段名、值的列表）为元素的数组
	 */
	public static List<ResultRecordBean> parseRecords(String json) {
		return fromJsonList(json, ResultRecordBean.class);
	}

	/**
	 * 应答是否含有某个结果字段（如"success"、"layoutError"）
	 */
	public static boolean isSuccess(String json, String key) {
		// Checks only that the field exists: {"success":false} also returns true.
		return hasKey(json, key);
	}

	public static boolean hasError(String json, String key) {
		return hasKey(json, key);
	}

	/** 审批流等以列表布局 JSON 给出的数据 */
	public static CustomizableListViewJsonEntity fromJson(String json) {
		// The one-argument fromJson always binds to CustomizableListViewJsonEntity; pass a class
		// or TypeToken for any other type.
		return fromJson(json, CustomizableListViewJsonEntity.class);
	}
}
