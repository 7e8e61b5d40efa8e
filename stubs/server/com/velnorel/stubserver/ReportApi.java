// The stub CRM server's work reports (feeds: shares, questions, votes, notices, daily, weekly and
// monthly reports, kept as follow-ups of type 6), approvals and audit flows, and users' gold (a
// stand-in for the real CRM back end): works on the records, audit histories and gold it holds
// (seed: seed/events.json).
package com.velnorel.stubserver;

import com.velnorel.stubserver.CrmStubServer.ApiError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.velnorel.stubserver.CrmStubServer.map;
import static com.velnorel.stubserver.CrmStubServer.ok;
import static com.velnorel.stubserver.EventApi.str;

public class ReportApi implements CrmStubServer.Api {

	@Override
	public void register(CrmStubServer s) {
		s.on("mobileFresh/getTypeMenus", req -> {
			req.requireUser();
			return req.data().list("freshTypeMenus");
		});
		s.on("mobileApproval/getTypeMenus", req -> {
			req.requireUser();
			return req.data().list("approvalTypeMenus");
		});
		s.on("mobileFresh/getWeekReportDateList", req -> periods(req, Calendar.WEEK_OF_YEAR));
		s.on("mobileFresh/getMonthReportDateList", req -> periods(req, Calendar.MONTH));
		s.on("mobileFresh/loadReportStatisticsItemsByType", this::statistics);
		s.on("mobileFresh/create", this::create);
		s.on("mobileFresh/update", this::update);
		s.on("mobileFresh/vote", this::vote);
		s.on("mobileFresh/createGoldRewardForAsk", this::rewardAnswer);
		s.on("mobileApp/getUserGoldValue", req -> map("userGoldValue", str(gold(req))));
		s.on("mobileApp/getUserGoldPool", this::goldPool);
		s.on("mobileApp/createGoldReward", this::reward);
		s.on("mobileAudit/getAuditFlowsWithTips", this::auditFlows);
		s.on("mobileAudit/submit", this::auditSubmit);
		s.on("mobileAudit/getAuditHistories", this::auditHistories);
	}

	static Object gold(Request req) {
		Object g = req.data().map("userGold").get(str(req.requireUser().get("id")));
		return g == null ? 0 : g;
	}

	/**
	 * mobileApp/getUserGoldPool: the gold the user may still hand out as rewards, the goldPool of the
	 * user's role less what the user's rewards took from it; "" (no pool) for a role without one.
	 */
	Object goldPool(Request req) {
		Long left = poolLeft(req.data(), req.requireUser());
		return map("userGoldPool", left == null ? "" : str(left));
	}

	/** The user's role, when it has a gold pool, or null. */
	static Map<String, Object> poolRole(Data data, Map<String, Object> user) {
		Map<String, Object> role = Data.find(data.list("roles"), "id", user.get("roleId"));
		return role == null || role.get("goldPool") == null ? null : role;
	}

	/** The user's pool has no limit. */
	static boolean uncapped(Data data, Map<String, Object> user) {
		Map<String, Object> role = poolRole(data, user);
		return role != null && ((Number) role.get("goldPool")).longValue() == Integer.MAX_VALUE;
	}

	static Long poolLeft(Data data, Map<String, Object> user) {
		Map<String, Object> role = poolRole(data, user);
		if (role == null) {
			return null;
		}
		long left = ((Number) role.get("goldPool")).longValue();
		for (Map<String, Object> r : data.list("goldRewards")) {
			if (str(user.get("id")).equals(str(r.get("createdBy")))) {
				left -= Long.parseLong(str(r.getOrDefault("costPoolValue", r.get("goldValue"))));
			}
		}
		return left;
	}

	/**
	 * mobileApp/createGoldReward: the user gives goldValue gold to a record's owner, costPoolValue of it
	 * from the pool and costUserValue from the own gold.
	 */
	Object reward(Request req) {
		Map<String, Object> user = req.requireUser();
		Data data = req.data();
		Map<String, Object> rec = EventApi.anyRecord(data, req.param("activityId", ""), null);
		if (rec == null) {
			throw new ApiError(data.text("recordNotExistOrDelete", "record not found"));
		}
		long value = Long.parseLong(req.param("goldValue", "0"));
		long fromPool = Long.parseLong(req.param("costPoolValue", "0"));
		long fromUser = Long.parseLong(req.param("costUserValue", "0"));
		Long left = poolLeft(data, user);
		Map<String, Object> gold = data.map("userGold");
		String id = str(user.get("id"));
		long own = Long.parseLong(str(gold.getOrDefault(id, 0)));
		if (value <= 0 || fromPool < 0 || fromUser < 0 || fromPool + fromUser != value || fromUser > own
				|| (!uncapped(data, user) && fromPool > (left == null ? 0 : left))) {
			throw new ApiError(data.text("currentUserHasInsufficientGoldCoins", "not enough gold"));
		}
		String to = str(rec.get("owningUser"));
		gold.put(id, own - fromUser);
		gold.put(to, Long.parseLong(str(gold.getOrDefault(to, 0))) + value);
		data.list("goldRewards").add(map("activityId", rec.get("id"), "createdBy", id, "toUser", to, "goldValue",
				str(value), "costPoolValue", str(fromPool), "costUserValue", str(fromUser), "createdOn", Data.now()));
		EventApi.count(rec, "goldRewardCount", 1);
		return ok(true);
	}

	private static final String DAY = "yyyy-MM-dd";

	/**
	 * The report periods a weekly or monthly report can be written for: this one and the three
	 * before it, newest first, as {label, value}; value is "start,end".
	 */
	Object periods(Request req, int unit) {
		req.requireUser();
		SimpleDateFormat f = new SimpleDateFormat(DAY);
		List<Object> out = new ArrayList<Object>();
		Calendar start = Calendar.getInstance();
		if (unit == Calendar.WEEK_OF_YEAR) {
			start.setFirstDayOfWeek(Calendar.MONDAY);
			start.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		} else {
			start.set(Calendar.DAY_OF_MONTH, 1);
		}
		for (int i = 0; i < 4; i++) {
			Calendar end = (Calendar) start.clone();
			end.add(unit, 1);
			end.add(Calendar.DAY_OF_MONTH, -1);
			String s = f.format(start.getTime());
			String e = f.format(end.getTime());
			out.add(map("label", s + " ~ " + e, "value", s + "," + e));
			start.add(unit, -1);
		}
		return out;
	}

	/**
	 * mobileFresh/loadReportStatisticsItemsByType: for the report's period (type day, week or
	 * month), how many follow-ups the user finished and created, and how many accounts were
	 * created; each item opens the records it counts.
	 */
	Object statistics(Request req) {
		Map<String, Object> user = req.requireUser();
		Data data = req.data();
		String owner = req.param("owningUserId", str(user.get("id")));
		String type = req.param("type", "day");
		Calendar c = Calendar.getInstance();
		if ("week".equals(type)) {
			c.setFirstDayOfWeek(Calendar.MONDAY);
			c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		} else if ("month".equals(type)) {
			c.set(Calendar.DAY_OF_MONTH, 1);
		}
		String from = new SimpleDateFormat(DAY).format(c.getTime());
		int finished = 0;
		int created = 0;
		for (Map<String, Object> rec : data.records("Activity")) {
			if (!owner.equals(str(rec.get("owningUser"))) || "6".equals(str(rec.get("systemTypeCode")))) {
				continue;
			}
			if (str(rec.get("createdOn")).compareTo(from) >= 0) {
				created++;
			}
			if ("1".equals(str(rec.get("finished"))) && EventApi.eventTime(rec).compareTo(from) >= 0) {
				finished++;
			}
		}
		int accounts = 0;
		for (Map<String, Object> rec : data.records("Account")) {
			if (owner.equals(str(rec.get("owningUser"))) && str(rec.get("createdOn")).compareTo(from) >= 0) {
				accounts++;
			}
		}
		String ownerCriteria = String.format("(owningUser='%s') and (createdOn >= '%s')", owner, from);
		List<Object> items = new ArrayList<Object>();
		items.add(map("itemLabel", data.text("finishedActivities", "Finished follow-ups"), "itemValue", str(finished),
				"entity", "Activity", "filter", ownerCriteria + " and (finished='1')"));
		items.add(map("itemLabel", data.text("newActivities", "New follow-ups"), "itemValue", str(created), "entity",
				"Activity", "filter", ownerCriteria));
		items.add(map("itemLabel", data.text("newAccounts", "New accounts"), "itemValue", str(accounts), "entity",
				"Account", "filter", ownerCriteria));
		return map("items", items, "reportLastView", "");
	}

	/**
	 * The report period: reportTime "start,end" for weekly/monthly reports, the picked day of a daily
	 * one (today when none is sent); the report time itself is kept as sent (reportTimeSel).
	 */
	static void period(Map<String, Object> values, String reportTime) {
		String today = new SimpleDateFormat(DAY).format(new java.util.Date());
		String[] parts = reportTime == null || reportTime.isEmpty() ? new String[] { today } : reportTime.split(",");
		values.put("reportStartTime", parts[0] + " 00:00:00");
		values.put("reportEndTime", parts[parts.length - 1] + " 23:59:59");
		values.put("reportTimeSel", String.join(",", parts));
	}

	/** mobileFresh/create: a new work report (or share, question, vote, notice); success is its id. */
	Object create(Request req) {
		Map<String, Object> user = req.requireUser();
		Data data = req.data();
		Map<String, Object> values = req.mapParam("entityData");
		if (str(values.get("content")).trim().isEmpty()) {
			throw new ApiError(data.text("contentCannotEmpty", "content is empty"));
		}
		String type = str(values.get("freshType"));
		if ("4".equals(type) || "5".equals(type) || "6".equals(type)) {
			if (data.user(str(values.get("reportApprover"))) == null) {
				throw new ApiError(data.text("pleaseSelectReportApprover", "no report approver"));
			}
			period(values, req.param("reportTime"));
			values.put("reportStatus", "0");
		}
		values.put("commentCount", "0");
		values.put("likeCount", "0");
		Map<String, Object> rec = EventApi.insert(data, "Activity", "Fresh", values, user);
		EventApi.keepShares(req, rec);
		// the report's approver and the vote's voters are told of it
		for (String approver : (str(values.get("reportApprover")) + "," + str(values.get("voteUserAndUnit"))).split(",")) {
			if (data.user(approver) == null) {
				continue;
			}
			data.list("notifications").add(map("msgId", "msg-" + rec.get("id") + "-" + approver, "userId", approver, "msgType", "fresh",
					"content", str(user.get("name")), "recordContent", str(values.get("content")), "entityName", "Fresh",
					"entityLabel", data.text("2".equals(type) ? "freshTypeVote" : "freshTypeDayReport", "Work report"), "relatedId", rec.get("id"), "sender",
					user.get("name"), "senderHeadImg", str(user.get("avatar")), "time", System.currentTimeMillis(),
					"unRead", true));
		}
		return map("success", rec.get("id"));
	}

	/** mobileFresh/update: changes a report (entityData.activityId); only its author may. */
	Object update(Request req) {
		Map<String, Object> user = req.requireUser();
		Map<String, Object> values = req.mapParam("entityData");
		Map<String, Object> rec = req.data().record("Activity", str(values.get("activityId")));
		if (rec == null) {
			throw new ApiError(req.data().text("recordNotExistOrDelete", "record not found"));
		}
		if (!str(user.get("id")).equals(str(rec.get("createdBy")))) {
			throw new ApiError(req.data().text("noPrivilegeOperation", "no privilege"));
		}
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (e.getValue() != null && !"activityId".equals(e.getKey())) {
				rec.put(e.getKey(), str(e.getValue()));
			}
		}
		if (req.param("reportTime") != null) {
			period(rec, req.param("reportTime"));
		}
		rec.put("modifiedOn", Data.now());
		EventApi.keepShares(req, rec);
		return map("success", true, "entityId", rec.get("id"));
	}

	/** mobileFresh/vote: the user's vote (voteOptionIds) on a vote; once per user. */
	@SuppressWarnings("unchecked")
	Object vote(Request req) {
		Map<String, Object> user = req.requireUser();
		Data data = req.data();
		Map<String, Object> rec = data.record("Activity", req.param("activityId", ""));
		if (rec == null) {
			throw new ApiError(data.text("recordNotExistOrDelete", "record not found"));
		}
		String userId = str(user.get("id"));
		String voted = str(rec.get("voteSuccessUserAndUnit"));
		if (voted.contains(userId)) {
			throw new ApiError(data.text("haveVoted", "already voted"));
		}
		List<Map<String, Object>> options = (List<Map<String, Object>>) Data.GSON.fromJson(str(rec.get("voteOptions")),
				List.class);
		for (String id : req.param("voteOptionIds", "").split(",")) {
			for (Map<String, Object> option : options) {
				if (id.equals(str(option.get("id")))) {
					EventApi.count(option, "count", 1);
					option.put("count", Integer.parseInt(str(option.get("count"))));
				}
			}
		}
		rec.put("voteOptions", Data.GSON.toJson(options));
		rec.put("voteSuccessUserAndUnit", voted.isEmpty() ? userId : voted + "," + userId);
		return ok(true);
	}

	/** mobileFresh/createGoldRewardForAsk: the question's reward goes to the user who answered best. */
	@SuppressWarnings("unchecked")
	Object rewardAnswer(Request req) {
		Map<String, Object> user = req.requireUser();
		Data data = req.data();
		Map<String, Object> rec = data.record("Activity", req.param("activityId", ""));
		String to = req.param("toUser", "");
		if (rec == null || data.user(to) == null) {
			throw new ApiError(data.text("recordNotExistOrDelete", "record not found"));
		}
		if (!str(user.get("id")).equals(str(rec.get("createdBy")))) {
			throw new ApiError(data.text("noPrivilegeOperation", "no privilege"));
		}
		long value = Long.parseLong(str(rec.get("askRewardValue")).isEmpty() ? "0" : str(rec.get("askRewardValue")));
		Map<String, Object> gold = data.map("userGold");
		gold.put(to, Long.parseLong(str(gold.getOrDefault(to, 0))) + value);
		rec.put("askRewardUser", to);
		data.list("goldRewards").add(map("activityId", rec.get("id"), "createdBy", str(user.get("id")), "toUser", to,
				"goldValue", str(value), "createdOn", Data.now()));
		return ok(true);
	}

	// ---- approvals and audit flows ----

	/** mobileAudit/getAuditFlowsWithTips: the audit flows a record of the entity can be submitted to. */
	Object auditFlows(Request req) {
		req.requireUser();
		String entity = req.param("entity", "");
		Map<String, Object> flows = new LinkedHashMap<String, Object>();
		for (Map<String, Object> flow : req.data().list("auditFlows")) {
			if (entity.equals(str(flow.get("entity")))) {
				flows.put(str(flow.get("id")), flow.get("name"));
			}
		}
		if (flows.isEmpty()) {
			throw new ApiError(req.data().text("notSetFlow", "no audit flow"));
		}
		return map("success", flows);
	}

	/** An audit step of a record or approval; nextAuditer is the approver it waits for next ("" when done). */
	static void history(Data data, String recordId, Map<String, Object> user, String result, String comment,
			Map<String, Object> approval) {
		data.list("auditHistories").add(map("recordId", recordId, "operator", user.get("id"), "result", result,
				"comment", comment, "createdOn", Data.now(), "flowId", str(approval.get("flowId")), "nextAuditer",
				"0".equals(str(approval.get("finished"))) ? str(approval.get("approverId")) : ""));
	}

	/**
	 * mobileAudit/submit: either submits a record (recordId) to an audit flow (flowId) — an
	 * Approval waiting for the flow's approver — or records an approver's decision (approvalId,
	 * suggest agree/refuse/wait, comment, nextApproverId) on an Approval.
	 */
	Object auditSubmit(Request req) {
		Map<String, Object> user = req.requireUser();
		Data data = req.data();
		String approvalId = req.param("approvalId");
		if (approvalId == null) {
			String recordId = req.param("recordId", "");
			Map<String, Object> flow = Data.find(data.list("auditFlows"), "id", req.param("flowId", ""));
			if (flow == null || EventApi.anyRecord(data, recordId, null) == null) {
				throw new ApiError(data.text("recordNotExistOrDelete", "record not found"));
			}
			for (Map<String, Object> a : data.records("Approval")) {
				if (recordId.equals(str(a.get("relateId"))) && "0".equals(str(a.get("finished")))) {
					throw new ApiError(data.text("auditFlowInProgress", "already waiting for approval"));
				}
			}
			Map<String, Object> values = new LinkedHashMap<String, Object>();
			values.put("content", flow.get("name"));
			values.put("relateId", recordId);
			values.put("flowId", flow.get("id"));
			values.put("approverId", flow.get("approverId"));
			values.put("systemTypeCode", "1");
			values.put("finished", "0");
			values.put("historyCount", "1");
			Map<String, Object> approval = EventApi.insert(data, "Approval", values, user);
			history(data, recordId, user, "submitted", "", approval);
			history(data, str(approval.get("id")), user, "submitted", "", approval);
			return map("success", true, "entityId", approval.get("id"));
		}
		Map<String, Object> approval = data.record("Approval", approvalId);
		if (approval == null) {
			throw new ApiError(data.text("recordNotExistOrDelete", "record not found"));
		}
		if (!"0".equals(str(approval.get("finished")))) {
			throw new ApiError(data.text("approvalAlreadyDone", "the approval is already done"));
		}
		if (!str(user.get("id")).equals(str(approval.get("approverId")))) {
			throw new ApiError(data.text("noPrivilegeOperation", "not the approver"));
		}
		String suggest = req.param("suggest", "");
		String comment = req.param("comment", "");
		String next = req.param("nextApproverId", "");
		if ("agree".equals(suggest)) {
			if (!next.isEmpty() && data.user(next) != null) {
				approval.put("approverId", next);
			} else {
				approval.put("finished", "1");
			}
		} else if ("refuse".equals(suggest)) {
			approval.put("finished", "-1");
		} else if (!"wait".equals(suggest)) {
			throw new ApiError("unknown suggest: " + suggest);
		}
		approval.put("modifiedOn", Data.now());
		EventApi.count(approval, "historyCount", 1);
		history(data, approvalId, user, suggest, comment, approval);
		String relateId = str(approval.get("relateId"));
		if (!relateId.isEmpty()) {
			history(data, relateId, user, suggest, comment, approval);
		}
		return ok(true);
	}

	/** An audit result's state as the record page reads it (0 submitted, 1 agreed, -1 refused, 3 reconsider) and its label's key. */
	private static final Map<String, Object[]> AUDIT_STATES = Map.of("submitted", new Object[] { 0, "btnHaveSubmitted" },
			"agree", new Object[] { 1, "auditAgree" }, "refuse", new Object[] { -1, "auditRefuse" },
			"wait", new Object[] { 3, "approval.status.reconsideration" });

	/**
	 * mobileAudit/getAuditHistories: the audit steps of a record or approval (id), oldest first, each
	 * with its auditer, state and label, the flow's step it goes on to and the approvers it waits
	 * for; recordCurrState is the last step's state (4 not yet submitted).
	 */
	Object auditHistories(Request req) {
		req.requireUser();
		Data data = req.data();
		String id = req.param("id", "");
		List<Object> out = new ArrayList<Object>();
		Object state = 4;
		for (Map<String, Object> h : data.list("auditHistories")) {
			if (id.equals(str(h.get("recordId")))) {
				Map<String, Object> row = new LinkedHashMap<String, Object>(h);
				Map<String, Object> operator = data.user(str(h.get("operator")));
				row.put("operatorName", operator == null ? "" : operator.get("name"));
				row.put("auditer", map("userName", row.get("operatorName")));
				Object[] s = AUDIT_STATES.get(str(h.get("result")));
				state = s[0];
				row.put("auditState", state);
				row.put("auditStateLabel", data.text(str(s[1]), str(h.get("result"))));
				Map<String, Object> flow = Data.find(data.list("auditFlows"), "id", h.get("flowId"));
				row.put("nextStepName", flow == null ? "" : flow.get("name"));
				// no next approver: no nextAuditers at all
				Map<String, Object> auditer = data.user(str(h.get("nextAuditer")));
				if (auditer != null) {
					row.put("nextAuditers", List.of(map("userName", auditer.get("name"))));
				}
				out.add(row);
			}
		}
		return map("recordCurrState", state, "histories", out);
	}
}
