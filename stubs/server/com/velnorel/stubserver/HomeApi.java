// The stub CRM server (stand-in for the real CRM back end): the home page and the "my centre" screens —
// the panels and their components (numbers, notification counts, charts, tables, targets, notices)
// computed from the stored records, the event menu, the week's account counts, the scanned log-in of
// the web page, the password change and the approval of gold exchanges.
package com.velnorel.stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import static com.velnorel.stubserver.CrmStubServer.ApiError;
import static com.velnorel.stubserver.CrmStubServer.map;
import static com.velnorel.stubserver.CrmStubServer.ok;

public class HomeApi implements CrmStubServer.Api {

	/** The prefix of the codes the web log-in page shows as QR code. */
	static final String QR_PREFIX = "acmedesk://login/";

	/** The rule of a new password, as the app states it: 6-18 characters with upper and lower case letters and digits. */
	static final Pattern PASSWORD_RULE = Pattern.compile("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])[0-9A-Za-z]{6,18}$");

	@Override
	public void register(CrmStubServer s) {
		s.on("mobileHome/getPanelList", req -> {
			req.requireUser();
			return ok(req.data().list("panels"));
		});
		s.on("mobileHome/getLayoutInfo", this::layoutInfo);
		s.on("mobileHome/getNumberCompData", this::numberData);
		s.on("mobileHome/getAllNotificationNumById", this::notificationCounts);
		s.on("mobileHome/getChartCompData", this::chartData);
		s.on("mobileHome/getTargetCompData", this::targetData);
		s.on("mobileHome/getNoticeCompData", this::notices);
		s.on("mobileHome/getChartFilter", this::chartFilter);
		s.on("mobileApp/getEventNavMenu", req -> {
			req.requireUser();
			return req.data().list("eventNavMenu");
		});
		s.on("mobileApp/getHomeData", this::homeData);
		s.on("mobileApp/scanLoginScanSuccess", this::qrScanned);
		s.on("mobileApp/scanLoginConfirmSuccess", this::qrConfirmed);
		s.on("usersetting/resetPassword", this::resetPassword);
		s.on("usersetting/updateUserInfo", this::updateUserInfo);
		s.on("mobileApp/getGoldExchangeApprovalInfo", this::goldExchangeInfo);
		s.on("mobileApp/approvalGoldExchange", this::approveGoldExchange);
		s.on("userHomePage/mobileHomeAnalysis", this::userAnalysis);
	}

	// ---- panels and components ----

	/** The components of a panel: {"success": true, "data": [{"content": ..., "layout": ...}]} */
	@SuppressWarnings("unchecked")
	Object layoutInfo(Request req) {
		req.requireUser();
		String id = req.param("id", "");
		if (Data.find(req.data().list("panels"), "id", id) == null) {
			throw new ApiError(req.data().text("panelNotExist", "面板不存在"));
		}
		Object components = req.data().map("panelLayouts").get(id);
		return map("success", true, "data", components != null ? components : new ArrayList<Object>());
	}

	/** The content of a component of any panel, by its componentId, or null. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> component(Data data, String componentId) {
		for (Object layout : data.map("panelLayouts").values()) {
			for (Map<String, Object> c : (List<Map<String, Object>>) layout) {
				Map<String, Object> content = (Map<String, Object>) c.get("content");
				if (content != null && componentId.equals(String.valueOf(content.get("componentId")))) {
					return content;
				}
			}
		}
		return null;
	}

	static List<String> ids(Request req) {
		List<String> ids = new ArrayList<String>();
		for (String id : req.param("ids", "").split(",")) {
			if (!id.trim().isEmpty()) {
				ids.add(id.trim());
			}
		}
		return ids;
	}

	/** For each number component: how many records of its entity match its filter. */
	Object numberData(Request req) {
		Map<String, Object> user = req.requireUser();
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		for (String id : ids(req)) {
			Map<String, Object> c = component(req.data(), id);
			if (c == null) {
				continue;
			}
			answer.put(id, String.valueOf(select(req.data(), c.get("entityName"), c.get("filterSql"), user).size()));
		}
		return ok(answer);
	}

	/** For each to-do or work-notice component: the user's unfinished events or unread notifications. */
	Object notificationCounts(Request req) {
		Map<String, Object> user = req.requireUser();
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		for (String id : ids(req)) {
			Map<String, Object> c = component(req.data(), id);
			if (c == null) {
				continue;
			}
			int count = 0;
			if ("todoEvent".equals(c.get("key"))) {
				count = select(req.data(), "Activity", "owningUser = '@me' and finished != '1'", user).size();
			} else if ("workingNotiece".equals(c.get("key"))) {
				for (Map<String, Object> n : req.data().list("notifications")) {
					if (text(user.get("id")).equals(text(n.get("userId"))) && Boolean.TRUE.equals(n.get("unRead"))) {
						count++;
					}
				}
			}
			answer.put(id, String.valueOf(count));
		}
		return ok(answer);
	}

	/**
	 * For each chart component: its records grouped by the component's field, counted (or the
	 * component's sumField added up) — [{"id", "value": {"type", "sName", "fieldType", "result": [{"name", "value"}]}}];
	 * a TABLE component gets the same groups as an html table.
	 */
	Object chartData(Request req) {
		Map<String, Object> user = req.requireUser();
		List<Object> answer = new ArrayList<Object>();
		for (String id : ids(req)) {
			Map<String, Object> c = component(req.data(), id);
			if (c == null) {
				continue;
			}
			Map<String, Double> groups = group(req.data(), c, user);
			if ("TABLE".equals(c.get("specificType"))) {
				StringBuilder html = new StringBuilder("<table><tr><th>").append(c.get("groupBy"))
						.append("</th><th>").append(c.get("name")).append("</th></tr>");
				for (Map.Entry<String, Double> g : groups.entrySet()) {
					html.append("<tr><td>").append(g.getKey()).append("</td><td>").append(number(g.getValue()))
							.append("</td></tr>");
				}
				html.append("</table>");
				answer.add(map("id", id, "value", map("type", "TABLE", "portalName", c.get("name"),
						"result", map("table", groups.isEmpty() ? req.data().text("noDataForThisAnalysis", "此分析暂无数据")
								: html.toString()))));
			} else {
				List<Object> result = new ArrayList<Object>();
				for (Map.Entry<String, Double> g : groups.entrySet()) {
					result.add(map("name", g.getKey(), "value", g.getValue()));
				}
				answer.add(map("id", id, "value", map("type", c.get("chartType"), "sName", c.get("name"),
						"fieldType", c.get("sumField") != null ? "NUMBER" : "COUNT", "result", result)));
			}
		}
		return ok(answer);
	}

	static Map<String, Double> group(Data data, Map<String, Object> c, Map<String, Object> user) {
		Map<String, Double> groups = new LinkedHashMap<String, Double>();
		String field = String.valueOf(c.get("groupBy"));
		Object sumField = c.get("sumField");
		for (Map<String, Object> r : select(data, c.get("entityName"), c.get("filterSql"), user)) {
			Object key = r.get(field);
			String name = key == null || key.toString().isEmpty() ? data.text("other", "其他") : key.toString();
			double add = sumField == null ? 1 : toDouble(r.get(sumField.toString()));
			groups.put(name, groups.getOrDefault(name, 0d) + add);
		}
		return groups;
	}

	/** The filter behind one bar or slice of a chart: {"success": {"entity", "filter"}} */
	Object chartFilter(Request req) {
		req.requireUser();
		Map<String, Object> c = component(req.data(), req.param("id", ""));
		if (c == null || c.get("groupBy") == null) {
			throw new ApiError(req.data().text("noDataForThisAnalysis", "此分析暂无数据"));
		}
		String filter = c.get("groupBy") + "='" + req.param("name", "").replace("'", "''") + "'";
		Object base = c.get("filterSql");
		if (base != null && !base.toString().trim().isEmpty()) {
			filter = "(" + base + ") and " + filter;
		}
		return ok(map("entity", c.get("entityName"), "filter", filter));
	}

	/** For each target component: the reached value against the target, as a table: [{"id", "value": "{\"tableHtml\": ...}"}] */
	Object targetData(Request req) {
		Map<String, Object> user = req.requireUser();
		List<Object> answer = new ArrayList<Object>();
		for (String id : ids(req)) {
			Map<String, Object> c = component(req.data(), id);
			if (c == null) {
				continue;
			}
			double reached = 0;
			Object sumField = c.get("sumField");
			for (Map<String, Object> r : select(req.data(), c.get("entityName"), c.get("filterSql"), user)) {
				reached += sumField == null ? 1 : toDouble(r.get(sumField.toString()));
			}
			double target = toDouble(c.get("targetValue"));
			String rate = target > 0 ? Math.round(reached * 100 / target) + "%" : "-";
			String html = "<table><tr><th>" + req.data().text("target", "目标") + "</th><th>"
					+ req.data().text("completed", "完成") + "</th><th>" + req.data().text("completionRate", "完成率")
					+ "</th></tr><tr><td>" + number(target) + "</td><td>" + number(reached) + "</td><td>" + rate
					+ "</td></tr></table>";
			answer.add(map("id", id, "value", Data.GSON.toJson(map("tableHtml", html))));
		}
		return ok(answer);
	}

	/** The notices (work reports of type 3) whose deadline has not passed, newest first. */
	Object notices(Request req) {
		req.requireUser();
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		List<Object> answer = new ArrayList<Object>();
		for (Map<String, Object> r : RecordQuery.records(req.data(), "Fresh")) {
			if (!"3".equals(text(r.get("freshType")))) {
				continue;
			}
			String deadline = text(r.get("noticeDeadline"));
			if (deadline.matches("\\d+")) { // as the app sends it, in milliseconds
				deadline = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(Long.parseLong(deadline)));
			}
			if (!deadline.isEmpty() && deadline.compareTo(today) < 0) {
				continue;
			}
			Map<String, Object> owner = req.data().user(text(r.get("owningUser")));
			answer.add(0, map("activityId", r.get("id"), "systemCode", text(r.get("systemTypeCode")),
					"systemLabel", req.data().text("freshTypeNotice", "公告"),
					"myAvatar", owner != null ? text(owner.get("avatar")) : "",
					"owningUser", owner != null ? owner.get("name") : "",
					"modifiedOn", text(r.get("modifiedOn")), "content", text(r.get("content")),
					"noticeDeadline", deadline));
		}
		return ok(answer);
	}

	/** This week's new accounts and the accounts followed up this week. */
	Object homeData(Request req) {
		Map<String, Object> user = req.requireUser();
		Calendar start = Calendar.getInstance();
		start.setFirstDayOfWeek("monday".equals(req.param("mondayIsStart")) ? Calendar.MONDAY : Calendar.SUNDAY);
		start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
		String weekStart = new SimpleDateFormat("yyyy-MM-dd").format(start.getTime());
		int newAccounts = select(req.data(), "Account", "owningUser = '@me' and createdOn >= '" + weekStart + "'",
				user).size();
		Set<String> followed = new LinkedHashSet<String>();
		for (Map<String, Object> a : select(req.data(), "Activity",
				"owningUser = '@me' and createdOn >= '" + weekStart + "'", user)) {
			if (a.get("accountId") != null) {
				followed.add(a.get("accountId").toString());
			}
		}
		return map("newAccountWeek", String.valueOf(newAccounts), "activeAccountWeek", String.valueOf(followed.size()));
	}

	// ---- scanned log-in of the web page ----

	@SuppressWarnings("unchecked")
	static Map<String, Object> qrCode(Request req) {
		String code = req.param("qrCodeStr", "");
		if (code.startsWith(QR_PREFIX)) {
			code = code.substring(QR_PREFIX.length());
		}
		Map<String, Object> qr = (Map<String, Object>) req.data().map("qrLogins").get(code);
		if (qr == null) {
			throw new ApiError(req.data().text("qrCodeExpired", "二维码已失效，请刷新后重新扫描"));
		}
		return qr;
	}

	/** The app has scanned the web page's code: the page waits for the user's confirmation. */
	Object qrScanned(Request req) {
		Map<String, Object> user = req.requireUser();
		Map<String, Object> qr = qrCode(req);
		if (!"waiting".equals(qr.get("status"))) {
			throw new ApiError(req.data().text("qrCodeExpired", "二维码已失效，请刷新后重新扫描"));
		}
		qr.put("status", "scanned");
		qr.put("scannedBy", user.get("id"));
		return ok(true);
	}

	/** The user confirms the web log-in with the account and password the app keeps. */
	Object qrConfirmed(Request req) {
		Map<String, Object> user = req.requireUser();
		Map<String, Object> qr = qrCode(req);
		String account = req.param("loginAccount", "");
		boolean sameAccount = account.equalsIgnoreCase(text(user.get("userName")))
				|| account.equalsIgnoreCase(text(user.get("emailAddress")))
				|| account.equalsIgnoreCase(text(user.get("mobilePhone")));
		if (!sameAccount || !req.param("password", "").equals(user.get("password"))) {
			throw new ApiError(LoginApi.WRONG_ACCOUNT);
		}
		if (!"scanned".equals(qr.get("status")) || !String.valueOf(user.get("id")).equals(qr.get("scannedBy"))) {
			throw new ApiError(req.data().text("qrCodeExpired", "二维码已失效，请刷新后重新扫描"));
		}
		qr.put("status", "confirmed");
		qr.put("userId", user.get("id"));
		return ok(req.data().text("authorizedLoginSuccess", "授权登录成功"));
	}

	// ---- password ----

	/** Changes the user's password: {"success"}, {"mismatch": "Password_Mismatch"} or {"passwordError"}. */
	Object resetPassword(Request req) {
		Map<String, Object> user = req.requireUser();
		if (!req.param("oldPassword", "").equals(user.get("password"))) {
			return map("mismatch", "Password_Mismatch");
		}
		String newPassword = req.param("newPassword", "");
		if (!PASSWORD_RULE.matcher(newPassword).matches()) {
			return map("passwordError", req.data().text("passwordRule", "密码不符合规则"));
		}
		user.put("password", newPassword);
		return ok(true);
	}

	/** The user edits the own profile ("userInfo", a JSON object of the changed fields). */
	Object updateUserInfo(Request req) {
		Map<String, Object> user = req.requireUser();
		Map<String, Object> info = req.mapParam("userInfo");
		if (info.get("userId") != null && !text(info.get("userId")).equals(text(user.get("id")))) {
			throw new ApiError(req.data().text("noPrivilegeOperation", "没有操作权限"));
		}
		if (text(info.get("userName")).trim().isEmpty()) {
			throw new ApiError(req.data().text("nameCannotBeEmpty", "姓名不能为空"));
		}
		user.put("name", text(info.get("userName")).trim());
		for (String field : new String[] { "workPhone", "gender", "birthday", "QQ", "weibo", "description" }) {
			if (info.containsKey(field)) {
				user.put(field, text(info.get(field)));
			}
		}
		if (info.get("myAvatar") != null) {
			user.put("avatar", text(info.get("myAvatar")));
		}
		return ok(true);
	}

	/**
	 * The statistics tab of a user's page, an html page for the app's web view: how many records of
	 * each entity the user owns. The web view carries no session: the caller (a user of company oId)
	 * names itself in the address.
	 */
	Object userAnalysis(Request req) {
		Map<String, Object> company = Data.find(req.data().list("companies"), "id", req.param("oId", ""));
		Map<String, Object> caller = req.data().user(req.param("caller", ""));
		Map<String, Object> user = req.data().user(req.param("userId", ""));
		if (company == null || caller == null || user == null || !company.get("code").equals(caller.get("companyCode"))
				|| !company.get("code").equals(user.get("companyCode"))) {
			throw new ApiError(req.data().text("noPrivilegeOperation", "没有操作权限"));
		}
		StringBuilder html = new StringBuilder("<html><body><h3>").append(user.get("name")).append("</h3><table>");
		for (String entity : req.data().map("records").keySet()) {
			int count = select(req.data(), entity, "owningUser = '@me'", user).size();
			Map<String, Object> layout = req.data().layout(entity);
			if (count > 0 && layout != null) {
				html.append("<tr><td>").append(layout.get("entityLabel")).append("</td><td>").append(count).append("</td></tr>");
			}
		}
		return new CrmStubServer.Answer("text/html;charset=UTF-8",
				html.append("</table></body></html>").toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	// ---- gold exchange ----

	Map<String, Object> exchangeLog(Request req) {
		Map<String, Object> log = Data.find(req.data().list("goldExchangeLogs"), "id", req.param("logId", ""));
		if (log == null) {
			throw new ApiError(req.data().text("recordNotExist", "记录不存在"));
		}
		return log;
	}

	/** An exchange request with its goods, amounts and state (0 pending, 1 agreed, 2 refused). */
	Object goldExchangeInfo(Request req) {
		req.requireUser();
		Map<String, Object> log = exchangeLog(req);
		Map<String, Object> applicant = req.data().user(text(log.get("actionUserId")));
		double number = toDouble(log.get("number"));
		double price = toDouble(log.get("goldValue"));
		return map("description", log.get("description"), "photoFileUrl", text(log.get("photoFileUrl")),
				"number", number(number), "goldValue", number(price), "totalGoldValue", number(number * price),
				"actionUserName", applicant != null ? applicant.get("name") : "", "status", text(log.get("status")),
				"remark", text(log.get("remark")));
	}

	/** The approver agrees (1) or refuses (2) a pending request, with a remark. */
	Object approveGoldExchange(Request req) {
		Map<String, Object> user = req.requireUser();
		Map<String, Object> log = exchangeLog(req);
		if (!text(log.get("approverId")).equals(text(user.get("id")))) {
			throw new ApiError(req.data().text("noPrivilegeOperation", "没有操作权限"));
		}
		if (!"0".equals(text(log.get("status")))) {
			throw new ApiError(req.data().text("approvalHadBeenCompleted", "审批已完成"));
		}
		String status = req.param("status", "");
		if (!"1".equals(status) && !"2".equals(status)) {
			throw new ApiError(req.data().text("requestDataFailed", "请求数据失败"));
		}
		log.put("status", status);
		log.put("remark", req.param("remark", ""));
		log.put("approvedOn", Data.now());
		return ok(req.data().text("auditSuccess", "审批成功"));
	}

	// ---- filters ----

	/** The records of an entity matching a filter of the app's form; '@me' stands for the logged-in user. */
	static List<Map<String, Object>> select(Data data, Object entity, Object filter, Map<String, Object> user) {
		String criteria = filter == null ? "" : filter.toString().replace("'@me'", "'" + text(user.get("id")) + "'");
		return RecordQuery.select(data, String.valueOf(entity), criteria);
	}

	static String text(Object v) {
		if (v instanceof Double && ((Double) v) == Math.rint((Double) v)) {
			return String.valueOf(((Double) v).longValue());
		}
		return v == null ? "" : v.toString();
	}

	static double toDouble(Object v) {
		if (v instanceof Number) {
			return ((Number) v).doubleValue();
		}
		try {
			return Double.parseDouble(text(v));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String number(double v) {
		return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
	}
}
