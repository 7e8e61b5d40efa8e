// The stub CRM server's follow-up events, calendar, calls, check-in appeals and message notifications
// (a stand-in for the real CRM back end): works on the Activity, Comment and Attendance records and
// the notifications it holds (seed: seed/events.json).
package com.velnorel.stubserver;

import com.velnorel.stubserver.CrmStubServer.ApiError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.velnorel.stubserver.CrmStubServer.map;
import static com.velnorel.stubserver.CrmStubServer.ok;

public class EventApi implements CrmStubServer.Api {

	@Override
	public void register(CrmStubServer s) {
		s.on("event/calendar", this::calendar);
		s.on("mobileApp/createActivityAndShare", req -> create(req, null));
		s.on("mobileApp/createRelatedActivity", req -> create(req, "relatedActivityId"));
		s.on("mobileApp/updateActivityAndShare", this::update);
		s.on("mobileApp/deleteRelatedActivity", this::deleteRelated);
		s.on("mobileApp/getEventScheduleAndIsMust", req -> {
			req.requireUser();
			return req.data().map("eventSchedule");
		});
		s.on("mobileApp/queryToDoEvent", this::toDo);
		s.on("mobileApp/getRelateRecordList", this::relateRecordList);
		s.on("mobileApp/getRelateRecordInfo", this::relateRecordInfo);
		s.on("mobileApp/getRelateRecordContentById", this::relateRecordContent);
		s.on("mobileApp/getGoldRewardList", this::goldRewards);
		s.on("mobileApp/getSharingHistory", this::sharingHistory);
		s.on("mobileApp/queryIncomingNumber", this::incomingNumber);
		s.on("Dial/dialWithMobile", this::dial);
		s.on("mobileApp/getPickListEntry", this::pickListEntries);
		s.on("attendanceAppeal/saveAttendanceAppeal", this::saveAppeal);
		s.on("mobileApp/getMessageNotificationsByTypeNew", this::notifications);
		s.on("mobileApp/setIsReadById", this::setRead);
	}

	static String str(Object o) {
		if (o instanceof Number && ((Number) o).doubleValue() == Math.rint(((Number) o).doubleValue())) {
			return String.valueOf(((Number) o).longValue());
		}
		return o == null ? "" : o.toString();
	}

	/** A record id as the app expects it: the entity's prefix and a UUID, 40 characters. */
	static String longId(Data data, String entity) {
		Object prefix = data.map("entityPrefixes").get(entity);
		return (prefix != null ? prefix.toString() : entity + "-") + UUID.randomUUID();
	}

	/** A record of any entity by its id, or null; entity[0] gets the entity's name. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> anyRecord(Data data, String id, String[] entity) {
		for (Map.Entry<String, Object> e : data.map("records").entrySet()) {
			Map<String, Object> rec = Data.find((List<Map<String, Object>>) e.getValue(), "id", id);
			if (rec != null) {
				if (entity != null) {
					entity[0] = e.getKey();
				}
				return rec;
			}
		}
		return null;
	}

	/** Adds one to a counter field of a record (kept as text). */
	static void count(Map<String, Object> rec, String field, int step) {
		if (rec == null) {
			return;
		}
		long n = 0;
		try {
			n = Long.parseLong(str(rec.get(field)));
		} catch (NumberFormatException e) {
			// no count yet
		}
		rec.put(field, String.valueOf(Math.max(0, n + step)));
	}

	/** The id field of an entity (its layout's idFieldName), e.g. "activityId". */
	static String idField(Data data, String entity) {
		Map<String, Object> layout = data.layout(entity);
		return layout != null && layout.get("idFieldName") != null ? str(layout.get("idFieldName")) : "id";
	}

	/** The counters a record's page shows, kept on the record as text. */
	static final String[] COUNTERS = { "commentCount", "todoCount", "taskCount", "attachmentCount", "likeCount",
			"sharingCount", "goldRewardCount", "historyCount" };

	/** Stores a new record of an entity with the given values and the creating user. */
	static Map<String, Object> insert(Data data, String entity, Map<String, Object> values, Map<String, Object> user) {
		return insert(data, entity, entity, values, user);
	}

	/** As insert, stored with the records of entity but numbered (id prefix, id field) as kind. */
	static Map<String, Object> insert(Data data, String entity, String kind, Map<String, Object> values,
			Map<String, Object> user) {
		Map<String, Object> rec = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (e.getValue() != null && !"id".equals(e.getKey())) {
				rec.put(e.getKey(), e.getValue() instanceof String ? e.getValue() : str(e.getValue()));
			}
		}
		String id = longId(data, kind);
		rec.put("id", id);
		rec.put(idField(data, kind), id);
		rec.put("owningUser", user.get("id"));
		rec.put("createdBy", user.get("id"));
		rec.put("createdOn", Data.now());
		rec.put("modifiedOn", Data.now());
		for (String counter : COUNTERS) {
			rec.putIfAbsent(counter, "0");
		}
		// every field of the entity is on the record, empty when not given
		Map<String, Object> layout = data.layout(kind);
		if (layout != null && layout.get("fields") instanceof List) {
			for (Object f : (List<?>) layout.get("fields")) {
				rec.putIfAbsent(str(((Map<?, ?>) f).get("fieldName")), "");
			}
		}
		data.insert(entity, rec);
		return rec;
	}

	/** The share lists of a create or update request, kept on the record. */
	static void keepShares(Request req, Map<String, Object> rec) {
		for (String key : new String[] { "sharedUserIds", "sharedBizUnitIds", "sharedRoleIds" }) {
			Object ids = req.jsonParam(key);
			if (ids instanceof List && !((List<?>) ids).isEmpty()) {
				rec.put(key, ids);
				count(rec, "sharingCount", ((List<?>) ids).size());
			}
		}
		String all = req.param("shareAll", "");
		if (!all.isEmpty()) {
			rec.put("shareAll", all);
		}
	}

	// ---- events and comments ----

	/**
	 * mobileApp/createActivityAndShare (a follow-up, or a Comment on any record) and
	 * mobileApp/createRelatedActivity (a follow-up on another one, named by relatedActivityId);
	 * either also takes a MyLike of a record.
	 */
	Object create(Request req, String parentField) {
		Map<String, Object> user = req.requireUser();
		Data data = req.data();
		String entity = req.param("entityName", "Activity");
		Map<String, Object> values = req.mapParam("entityData");
		if ("MyLike".equals(entity)) {
			return like(data, values, user);
		}
		if (str(values.get("content")).trim().isEmpty()) {
			throw new ApiError(data.text("contentCannotEmpty", "content is empty"));
		}
		if ("Comment".equals(entity)) {
			Map<String, Object> object = anyRecord(data, str(values.get("objectId")), null);
			if (object == null) {
				throw new ApiError(data.text("recordNotExistOrDelete", "record not found"));
			}
			Map<String, Object> comment = insert(data, "Comment", values, user);
			count(object, "commentCount", 1);
			// the users the comment is shared with share the record
			keepShares(req, object);
			return map("success", true, "entityId", comment.get("id"));
		}
		if (!"Activity".equals(entity) && !"Task".equals(entity)) {
			throw new ApiError("entity not supported: " + entity);
		}
		Map<String, Object> parent = null;
		if (parentField != null) {
			parent = data.record("Activity", str(values.get(parentField)));
			if (parent == null) {
				throw new ApiError(data.text("recordNotExistOrDelete", "record not found"));
			}
		}
		values.remove("activityId");
		if (str(values.get("finished")).isEmpty()) {
			values.put("finished", "0");
		}
		if (req.param("progressValue") != null) {
			// the progress is sent beside the record; the pages read it back as trackProgress
			values.put("trackProgress", req.param("progressValue"));
		}
		Map<String, Object> rec = insert(data, "Activity", values, user);
		keepShares(req, rec);
		if (parent != null) {
			count(parent, "commentCount", 1);
		}
		return map("success", true, "entityId", rec.get("id"));
	}

	/** The user's like (MyLike) of the record objectId, or null. */
	static Map<String, Object> myLike(Data data, String objectId, Object userId) {
		for (Map<String, Object> like : data.records("MyLike")) {
			if (objectId.equals(str(like.get("objectId"))) && str(userId).equals(str(like.get("createdBy")))) {
				return like;
			}
		}
		return null;
	}

	/** A like of the record objectId: one per user, counted in the record's likeCount. */
	static Object like(Data data, Map<String, Object> values, Map<String, Object> user) {
		Map<String, Object> object = anyRecord(data, str(values.get("objectId")), null);
		if (object == null) {
			throw new ApiError(data.text("recordNotExistOrDelete", "record not found"));
		}
		Map<String, Object> like = myLike(data, str(object.get("id")), user.get("id"));
		if (like == null) {
			like = insert(data, "MyLike", values, user);
			count(object, "likeCount", 1);
		}
		return map("success", true, "entityId", like.get("id"));
	}

	/** mobileApp/updateActivityAndShare: changes the follow-up named by entityData.activityId. */
	Object update(Request req) {
		req.requireUser();
		Map<String, Object> values = req.mapParam("entityData");
		Map<String, Object> rec = req.data().record("Activity", str(values.get("activityId")));
		if (rec == null) {
			throw new ApiError(req.data().text("recordNotExistOrDelete", "record not found"));
		}
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (e.getValue() != null && !"activityId".equals(e.getKey())) {
				rec.put(e.getKey(), str(e.getValue()));
			}
		}
		if (req.param("progressValue") != null) {
			rec.put("trackProgress", req.param("progressValue"));
		}
		rec.put("modifiedOn", Data.now());
		keepShares(req, rec);
		return map("success", true, "entityId", rec.get("id"));
	}

	/** mobileApp/deleteRelatedActivity: removes a comment, like or related follow-up (entityId, entityName). */
	Object deleteRelated(Request req) {
		Map<String, Object> user = req.requireUser();
		Data data = req.data();
		String id = req.param("entityId", req.param("activityId", ""));
		String[] entity = new String[1];
		Map<String, Object> rec = anyRecord(data, id, entity);
		if (rec == null) {
			throw new ApiError(data.text("recordNotExistOrDelete", "record not found"));
		}
		if (!str(user.get("id")).equals(str(rec.get("createdBy")))) {
			throw new ApiError(data.text("noPrivilegeOperation", "no privilege"));
		}
		data.records(entity[0]).remove(rec);
		boolean like = "MyLike".equals(entity[0]);
		Map<String, Object> parent = anyRecord(data,
				str("Comment".equals(entity[0]) || like ? rec.get("objectId") : rec.get("relatedActivityId")), null);
		count(parent, like ? "likeCount" : "commentCount", -1);
		return ok(true);
	}

	/** The time an event shows at in the calendar: its end when finished, else its begin. */
	static String eventTime(Map<String, Object> rec) {
		String end = str(rec.get("endTime"));
		return "1".equals(str(rec.get("finished"))) && !end.isEmpty() ? end : str(rec.get("beginTime"));
	}

	/** event/calendar: the events matching filter whose time lies between start and end. */
	Object calendar(Request req) {
		req.requireUser();
		String start = req.param("start", "");
		String end = req.param("end", "");
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> rec : RecordQuery.select(req.data(), "Activity", req.param("filter", ""))) {
			String time = eventTime(rec);
			if (time.isEmpty() || time.compareTo(start) < 0 || time.compareTo(end) > 0) {
				continue;
			}
			out.add(map("id", rec.get("id"), "title", rec.get("content"), "start", time, "end", str(rec.get("endTime")),
					"finished", str(rec.get("finished")), "systemTypeCode", str(rec.get("systemTypeCode"))));
		}
		return out;
	}

	/**
	 * mobileApp/queryToDoEvent: the user's unfinished events that have a reminder; asked from an
	 * account's (or contact's) page (accountId), the user's open follow-up on it, "" for none.
	 */
	Object toDo(Request req) {
		Map<String, Object> user = req.requireUser();
		String record = req.param("accountId", "");
		if (!record.isEmpty()) {
			List<Map<String, Object>> open = RecordQuery.select(req.data(), "Activity", String.format(
					"owningUser = '%s' and finished = '0' and (accountId = '%s' or contactId = '%s') and systemTypeCode not in (3,4,5,6)",
					str(user.get("id")), record, record));
			return map("activityId", open.isEmpty() ? "" : open.get(open.size() - 1).get("id"));
		}
		List<Object> rows = new ArrayList<Object>();
		for (Map<String, Object> rec : req.data().records("Activity")) {
			if (str(user.get("id")).equals(str(rec.get("owningUser"))) && !"1".equals(str(rec.get("finished")))
					&& !str(rec.get("reminderMinutes")).isEmpty() && !str(rec.get("beginTime")).isEmpty()) {
				rows.add(map("activityId", rec.get("id"), "content", rec.get("content"), "beginTime", rec.get("beginTime"),
						"reminderMinutes", str(rec.get("reminderMinutes")), "systemTypeCode",
						str(rec.get("systemTypeCode"))));
			}
		}
		return map("data", rows);
	}

	// ---- related records ----

	/** mobileApp/getRelateRecordList: the business records (custom entities) an event can relate to. */
	@SuppressWarnings("unchecked")
	Object relateRecordList(Request req) {
		req.requireUser();
		Data data = req.data();
		List<Object> out = new ArrayList<Object>();
		for (Map.Entry<String, Object> e : data.map("records").entrySet()) {
			Map<String, Object> layout = data.layout(e.getKey());
			if (!e.getKey().startsWith("e__") || layout == null) {
				continue;
			}
			String nameField = layout.get("nameField") != null ? str(layout.get("nameField")) : "name";
			for (Map<String, Object> rec : (List<Map<String, Object>>) e.getValue()) {
				out.add(map("id", rec.get("id"), "entityName", e.getKey(), "entityLabel", layout.get("entityLabel"),
						"content", str(rec.get(nameField))));
			}
		}
		return out;
	}

	/** mobileApp/getRelateRecordInfo: whether a related record still exists, and what it is. */
	Object relateRecordInfo(Request req) {
		req.requireUser();
		Data data = req.data();
		String id = req.param("relateId", "");
		String[] entity = new String[1];
		Map<String, Object> rec = anyRecord(data, id, entity);
		if (rec == null) {
			return map("hasRecord", false);
		}
		String accountId = "Account".equals(entity[0]) ? id : str(rec.get("accountId"));
		String systemType = str(rec.get("systemTypeCode"));
		return map("hasRecord", true, "entityId", id, "entity", entity[0], "systemType",
				systemType.isEmpty() ? 0 : Integer.parseInt(systemType), "accountId", accountId, "accountName",
				nameOf(data, accountId), "contactName", nameOf(data, str(rec.get("contactId"))));
	}

	static String nameOf(Data data, String id) {
		String name = id.isEmpty() ? null : RecordQuery.displayNameOf(data, id);
		return name == null ? "" : name;
	}

	/** mobileApp/getRelateRecordContentById: the account and contact of a related record. */
	Object relateRecordContent(Request req) {
		req.requireUser();
		Data data = req.data();
		Map<String, Object> rec = anyRecord(data, req.param("relateId", ""), null);
		if (rec == null) {
			throw new ApiError(data.text("recordNotExistOrDelete", "record not found"));
		}
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		String contactId = str(rec.get("contactId"));
		if (!contactId.isEmpty()) {
			out.put("contactId", contactId);
			out.put("contactName", nameOf(data, contactId));
		}
		String accountId = str(rec.get("accountId"));
		if (!accountId.isEmpty()) {
			out.put("accountId", accountId);
			out.put("accountName", nameOf(data, accountId));
		}
		return out;
	}

	/** mobileApp/getGoldRewardList: the gold rewards given to a record, and the user's gold. */
	Object goldRewards(Request req) {
		Map<String, Object> user = req.requireUser();
		Data data = req.data();
		String id = req.param("activityId", "");
		Map<String, Object> rec = anyRecord(data, id, null);
		if (rec == null) {
			throw new ApiError(data.text("recordNotExistOrDelete", "record not found"));
		}
		List<Object> rewards = new ArrayList<Object>();
		Map<String, Object> heads = new LinkedHashMap<String, Object>();
		for (Map<String, Object> r : data.list("goldRewards")) {
			if (id.equals(str(r.get("activityId")))) {
				// as a list row: the giver's name, the id under "-value"
				Map<String, Object> row = new LinkedHashMap<String, Object>(r);
				Map<String, Object> giver = data.user(str(r.get("createdBy")));
				row.put("createdBy-value", r.get("createdBy"));
				row.put("createdBy", giver == null ? r.get("createdBy") : giver.get("name"));
				rewards.add(row);
				heads.put(str(r.get("createdBy")), giver == null ? "" : str(giver.get("avatar")));
			}
		}
		Object gold = data.map("userGold").get(str(user.get("id")));
		Map<String, Object> role = ReportApi.poolRole(data, user);
		Long left = ReportApi.poolLeft(data, user);
		return map("activityId", id, "owningUser", rec.get("owningUser"), "goldRewardList", rewards, "userHeadImgs",
				heads, "userGoldValue", gold == null ? 0 : gold, "userGoldPoolLeft", left == null ? 0 : left,
				"userGoldPoolId", role == null ? null : role.get("id"), "NOT_MAX", ReportApi.uncapped(data, user));
	}

	/** mobileApp/getSharingHistory: who shared a record with whom. */
	@SuppressWarnings("unchecked")
	Object sharingHistory(Request req) {
		req.requireUser();
		Data data = req.data();
		Map<String, Object> rec = anyRecord(data, req.param("activityId", req.param("entityId", "")), null);
		List<Object> out = new ArrayList<Object>();
		if (rec != null && rec.get("sharedUserIds") instanceof List) {
			Map<String, Object> by = data.user(str(rec.get("createdBy")));
			for (Object u : (List<Object>) rec.get("sharedUserIds")) {
				Map<String, Object> to = data.user(str(u));
				out.add(map("sharedBy", by == null ? "" : by.get("name"), "sharedTo", to == null ? str(u) : to.get("name"),
						"sharedOn", rec.get("createdOn")));
			}
		}
		return out;
	}

	// ---- calls ----

	/** Digits of a phone number without a leading +86. */
	static String digits(String number) {
		String d = number == null ? "" : number.replaceFirst("^\\+86", "").replaceAll("[^0-9]", "");
		return d;
	}

	/**
	 * mobileApp/queryIncomingNumber: the contact (or else account) whose phone is the number, and
	 * their latest follow-ups; each part only when something matched.
	 */
	Object incomingNumber(Request req) {
		req.requireUser();
		Data data = req.data();
		String number = digits(req.param("incomingNumber", ""));
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		if (number.isEmpty()) {
			return out;
		}
		Map<String, Object> contact = null;
		for (Map<String, Object> c : data.records("Contact")) {
			for (String f : new String[] { "mobilePhone", "phone", "phone2", "homePhone" }) {
				if (contact == null && number.equals(digits(str(c.get(f))))) {
					contact = c;
				}
			}
		}
		Map<String, Object> account = null;
		if (contact == null) {
			for (Map<String, Object> a : data.records("Account")) {
				for (String f : new String[] { "phone", "mobilePhone", "fax" }) {
					if (account == null && number.equals(digits(str(a.get(f))))) {
						account = a;
					}
				}
			}
		}
		String accountId = contact != null ? str(contact.get("accountId")) : account != null ? str(account.get("id")) : "";
		if (contact != null) {
			List<Object> rows = new ArrayList<Object>();
			rows.add(map("contactId", contact.get("id"), "contactName", contact.get("contactName"), "jobTitle",
					str(contact.get("jobTitle")), "accountId", nameOf(data, accountId), "accountId-value", accountId));
			out.put("contactDlvjEntity", map("data", rows));
		} else if (account != null) {
			List<Object> rows = new ArrayList<Object>();
			rows.add(map("accountId", account.get("id"), "accountName", account.get("accountName")));
			out.put("accountDlvjEntity", map("data", rows));
		}
		if (!accountId.isEmpty()) {
			List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> rec : data.records("Activity")) {
				if (accountId.equals(str(rec.get("accountId")))) {
					events.add(rec);
				}
			}
			events.sort(Comparator.comparing((Map<String, Object> r) -> str(r.get("createdOn"))).reversed());
			List<Object> rows = new ArrayList<Object>();
			for (Map<String, Object> rec : events) {
				rows.add(map("activityId", rec.get("id"), "accountId", nameOf(data, accountId), "content", rec.get("content"),
						"createdOn", rec.get("createdOn"), "modifiedOn", rec.get("modifiedOn"), "beginTime",
						str(rec.get("beginTime")), "endTime", str(rec.get("endTime")), "finished", str(rec.get("finished")),
						"systemTypeCode", str(rec.get("systemTypeCode")), "owningUser", nameOf(data, str(rec.get("owningUser")))));
			}
			out.put("activityDlvjEntity", map("data", rows));
		}
		return out;
	}

	/**
	 * Dial/dialWithMobile: a user with a call-center seat has the call placed by the call center
	 * (logged); any other user dials from the phone ("commonUser").
	 */
	Object dial(Request req) {
		Map<String, Object> user = req.requireUser();
		String number = req.param("msgContent", "");
		if (digits(number).isEmpty()) {
			return map("nullNumber", true);
		}
		if (str(user.get("callCenterSeat")).isEmpty()) {
			return map("commonUser", true);
		}
		req.data().list("dialLog").add(map("userId", user.get("id"), "number", number, "time", Data.now()));
		return map("success", true);
	}

	// ---- attendance ----

	/**
	 * mobileApp/getPickListEntry: the entries of pick-list fields (fields, comma separated) of an
	 * entity, from its layout or the server's own pick lists: {field: [{label, value}]}.
	 */
	@SuppressWarnings("unchecked")
	Object pickListEntries(Request req) {
		req.requireUser();
		Data data = req.data();
		String entity = req.param("entity", req.param("entityName", ""));
		Map<String, Object> own = (Map<String, Object>) data.map("pickLists").get(entity);
		Map<String, Object> layout = data.layout(entity);
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		for (String field : req.param("fields", "").split(",")) {
			field = field.trim();
			Object entries = own == null ? null : own.get(field);
			if (entries == null && layout != null && layout.get("fields") instanceof List) {
				for (Map<String, Object> f : (List<Map<String, Object>>) layout.get("fields")) {
					if (field.equals(f.get("fieldName"))) {
						entries = f.get("listEntries");
					}
				}
			}
			if (!field.isEmpty()) {
				out.put(field, entries == null ? new ArrayList<Object>() : entries);
			}
		}
		return out;
	}

	/**
	 * attendanceAppeal/saveAttendanceAppeal: an appeal against a check-in record, for an approver;
	 * a record with an appeal still waiting gets none ("repeatAppeal").
	 */
	Object saveAppeal(Request req) {
		Map<String, Object> user = req.requireUser();
		Data data = req.data();
		String approver = req.param("approver", "");
		if (data.user(approver) == null) {
			throw new ApiError(data.text("noApprover", "no approver"));
		}
		String attendanceId = req.param("attendanceId", "");
		for (Map<String, Object> appeal : data.records("AttendanceAppeal")) {
			if (attendanceId.equals(str(appeal.get("attendanceId"))) && "0".equals(str(appeal.get("finished")))) {
				return map("repeatAppeal", data.text("repeatAppeal", "already appealed"));
			}
		}
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (String key : new String[] { "attendanceId", "reason", "appealStartWorkTime", "appealEndWorkTime",
				"appealStatus" }) {
			values.put(key, req.param(key, ""));
		}
		values.put("approverId", approver);
		values.put("finished", "0");
		insert(data, "AttendanceAppeal", values, user);
		return map("success", data.text("appealSubmitted", "appeal submitted"));
	}

	// ---- notifications ----

	/**
	 * mobileApp/getMessageNotificationsByTypeNew: a page of the user's notifications, newest first;
	 * of type "todoEvent", the user's unfinished events (the home page's to-do count) as messages.
	 */
	Object notifications(Request req) {
		Map<String, Object> user = req.requireUser();
		int first = req.intParam("firstResult", 0);
		int max = req.intParam("maxResults", 20);
		List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
		if ("todoEvent".equals(req.param("type", ""))) {
			for (Map<String, Object> e : HomeApi.select(req.data(), "Activity", "owningUser = '@me' and finished != '1'", user)) {
				Map<String, Object> creator = req.data().user(str(e.get("createdBy")));
				mine.add(map("msgId", e.get("id"), "msgType", "todo", "content", e.get("content"), "entityName", "Activity",
						"entityLabel", req.data().layout("Activity").get("entityLabel"), "relatedId", e.get("id"),
						"sender", creator == null ? "" : creator.get("name"), "senderHeadImg", "",
						"time", millis(e.get("createdOn")), "unRead", true));
			}
		} else {
			for (Map<String, Object> n : req.data().list("notifications")) {
				if (str(user.get("id")).equals(str(n.get("userId")))) {
					mine.add(n);
				}
			}
		}
		mine.sort(Comparator.comparing((Map<String, Object> n) -> ((Number) n.get("time")).longValue()).reversed());
		List<Object> page = new ArrayList<Object>();
		for (int i = first; i < mine.size() && page.size() < max; i++) {
			page.add(mine.get(i));
		}
		return map("firstResult", first + page.size(), "messageList", page);
	}

	/** A time as the server writes it (yyyy-MM-dd HH:mm:ss) in milliseconds; 0 when there is none. */
	static long millis(Object time) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str(time)).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	/** mobileApp/setIsReadById: marks a notification read; answers how many stay unread. */
	Object setRead(Request req) {
		Map<String, Object> user = req.requireUser();
		Map<String, Object> n = Data.find(req.data().list("notifications"), "msgId", req.param("messageId", ""));
		if (n == null || !str(user.get("id")).equals(str(n.get("userId")))) {
			throw new ApiError(req.data().text("recordNotExistOrDelete", "message not found"));
		}
		n.put("unRead", false);
		int unread = 0;
		for (Map<String, Object> other : req.data().list("notifications")) {
			if (str(user.get("id")).equals(str(other.get("userId"))) && Boolean.TRUE.equals(other.get("unRead"))) {
				unread++;
			}
		}
		return map("unreadCount", unread);
	}
}
