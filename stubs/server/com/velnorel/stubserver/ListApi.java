// The stub server's record-list area (stand-in for the real CRM back end): module lists with their list
// layout, filters, search and paging, a record's home page (menus, related counts, privileges, share,
// assign, with its related records and a message), waybill orders and work-flow steps, all worked out
// on the stored layouts and records.
package com.velnorel.stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ListApi implements CrmStubServer.Api {

	@Override
	public void register(CrmStubServer s) {
		s.on("mobileApp/queryListView", this::queryListView);
		s.on("mobileApp/queryCustomizableListView", this::queryCustomizableListView);
		s.on("mobileApp/queryMobileListFilter", this::mobileListFilters);
		s.on("mobileApp/getSearchFieldsInMobile", this::searchFields);
		s.on("mobileApp/getDefaultSearchFields", this::defaultSearchFields);
		s.on("mobileApp/buildDefaultSearchCriteria", this::buildSearchCriteria);
		s.on("mobileApp/checkEntityPrivileges", this::entityPrivileges);
		s.on("mobileApp/checkGenericEntityPrivilegeOn", this::recordPrivileges);
		s.on("mobileApp/getCustomMenu", this::customMenu);
		s.on("mobileApp/queryRecordCount", this::recordCounts);
		s.on("mobileApp/shareRecord", this::share);
		s.on("mobileApp/assign", this::assign);
		s.on("mobileApp/getAssignShareRelations", this::assignShareRelations);
		s.on("mobileShare/findShare", this::findShare);
		s.on("mobileShare/revokeShare", this::revokeShare);
		s.on("mobileWaybill/orderInfo", this::waybillInfo);
		s.on("mobileWaybill/order", this::waybillOrder);
		s.on("mobileWaybill/cancelOrder", this::waybillCancel);
		s.on("mobileWorkFlow/getWorkFlow", this::workFlows);
		s.on("mobileWorkFlow/checkFlowOrder", this::checkFlowOrder);
		s.on("mobileWorkFlow/getUpdateRecord", this::updateRecord);
		s.on("mobileWorkFlow/showUpdateRecordList", this::updateRecordList);
	}

	static String str(Object o) {
		return RecordQuery.text(o);
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> fields(Map<String, Object> layout) {
		Object f = layout == null ? null : layout.get("fields");
		return f == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) f;
	}

	static Map<String, Object> layoutOf(Data data, String entity) {
		Map<String, Object> layout = data.layout(entity);
		if (layout == null) {
			throw new CrmStubServer.ApiError(data.text("checkIfThelayoutComplted", "no layout for " + entity));
		}
		return layout;
	}

	/** The field a record's id is read under in lists: the layout's idFieldName, else "id". */
	static String idFieldName(Map<String, Object> layout) {
		Object id = layout.get("idFieldName");
		return id == null ? "id" : str(id);
	}

	/** The record with this id of an entity, or the server's "record not found" error. */
	static Map<String, Object> recordOf(Data data, String entity, String id) {
		Map<String, Object> rec = RecordQuery.record(data, entity, id);
		if (rec == null) {
			throw new CrmStubServer.ApiError(data.text("recordNotExistOrDelete", "record not found"));
		}
		return rec;
	}

	/**
	 * A stored record as a list row: every stored value as text, the id also under the entity's id
	 * field; lookups, pick lists and user fields carry the stored id under "-value" and the shown
	 * text under the name; a field with entries carries its entry's label under "-label".
	 */
	@SuppressWarnings("unchecked")
	static Map<String, String> row(Data data, Map<String, Object> layout, Map<String, Object> rec) {
		Map<String, String> out = new LinkedHashMap<String, String>();
		for (Map.Entry<String, Object> e : rec.entrySet()) {
			if (e.getValue() instanceof Map || e.getValue() instanceof List) {
				continue;
			}
			out.put(e.getKey(), str(e.getValue()));
		}
		// the users, departments and roles a report is shared with, as {id: name}
		Map<String, String> shared = new LinkedHashMap<String, String>();
		for (String key : new String[] { "sharedUserIds", "sharedBizUnitIds", "sharedRoleIds" }) {
			for (Object id : rec.get(key) instanceof List ? (List<?>) rec.get(key) : new ArrayList<Object>()) {
				String name = RecordQuery.displayNameOf(data, str(id));
				shared.put(str(id), name == null ? str(id) : name);
			}
		}
		if (!shared.isEmpty()) {
			out.put("sharingAtId", Data.GSON.toJson(shared));
		}
		out.put(idFieldName(layout), str(rec.get("id")));
		for (Map<String, Object> f : fields(layout)) {
			if (layout.get("entityName") != null && f.get("entityName") != null
					&& !layout.get("entityName").equals(f.get("entityName"))) {
				// a form of two entities (an account with its contact) also lists the other one's fields
				continue;
			}
			String name = str(f.get("fieldName"));
			String type = str(f.get("fieldType"));
			String v = str(rec.get(name));
			// every field of the entity is answered, an empty one as "", and its stored value as name-value
			out.putIfAbsent(name, v);
			out.put(name + "-value", v);
			if ("Lookup".equalsIgnoreCase(type)) {
				String shown = "User".equals(f.get("lookupEntity")) ? userNames(data, v) : RecordQuery.displayNameOf(data, v);
				out.put(name, shown == null ? (v.isEmpty() ? "" : v) : shown);
			} else if ("DateTime".equalsIgnoreCase(type) && v.matches("\\d{10,}")) {
				// a time the app sent in milliseconds (deadlines) is answered as a date-time, as others are
				out.put(name, Data.time(Long.parseLong(v)));
			}
			if (f.get("listEntries") != null) {
				// a field with entries also answers its entry's label as name-label; a pick list shows it as its name
				String label = "";
				for (Map<String, Object> entry : (List<Map<String, Object>>) f.get("listEntries")) {
					if (v.equals(str(entry.get("value")))) {
						label = str(entry.get("label"));
					}
				}
				out.put(name + "-label", label);
				if ("PickList".equalsIgnoreCase(type)) {
					out.put(name, label);
				}
			}
		}
		for (String userField : new String[] { "createdBy", "owningUser" }) {
			String v = str(rec.get(userField));
			Map<String, Object> user = data.user(v);
			if (user != null) {
				out.put(userField + "-value", v);
				out.put(userField, str(user.get("name")));
			}
		}
		return out;
	}

	/** The names of the users of a user field (ids comma separated, as a vote's voters), or null for none. */
	static String userNames(Data data, String ids) {
		StringBuilder names = new StringBuilder();
		for (String id : ids.split(",")) {
			Map<String, Object> user = data.user(id.trim());
			if (user != null) {
				names.append(names.length() == 0 ? "" : ",").append(str(user.get("name")));
			}
		}
		return names.length() == 0 ? null : names.toString();
	}

	/**
	 * The criteria the app sends, made concrete for the stored data: the current user for
	 * !MYSELF_ID! and '@me' (a home chart's filter), the detail's master field for $masterDetailId$.
	 */
	static String criteria(Request req, String criteria) {
		String c = criteria == null ? "" : criteria;
		Map<String, Object> user = req.user();
		if (user != null) {
			c = c.replace("!MYSELF_ID!", str(user.get("id"))).replace("'@me'", "'" + str(user.get("id")) + "'");
		}
		return c.replace("$masterDetailId$", "masterDetailId");
	}

	/** One page of the records of an entity matching the criteria. */
	static List<Map<String, Object>> page(Request req, String entity, String criteria) {
		List<Map<String, Object>> all = RecordQuery.select(req.data(), entity, criteria(req, criteria));
		if ("User".equals(entity) || "SystemUser".equals(entity)) {
			// colleagues: the users of the session user's company
			Object company = req.requireUser().get("companyCode");
			all.removeIf(u -> !company.equals(u.get("companyCode")));
		}
		int first = Math.max(0, req.intParam("firstResult", 0));
		int max = req.intParam("maxResults", 20);
		List<Map<String, Object>> page = new ArrayList<Map<String, Object>>();
		for (int i = first; i < all.size() && page.size() < max; i++) {
			page.add(all.get(i));
		}
		return page;
	}

	/** mobileApp/queryListView: {data: rows, fieldList, showFieldList}. */
	private Object queryListView(Request req) {
		Map<String, Object> user = req.requireUser();
		String entity = req.param("entityName");
		Map<String, Object> layout = req.data().layout(entity);
		if (layout == null) {
			layout = new LinkedHashMap<String, Object>();
		}
		List<String> shown = new ArrayList<String>();
		for (String f : req.param("fieldNames", "").split("@@@")) {
			if (!f.isEmpty()) {
				shown.add(f);
			}
		}
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, Object> rec : page(req, entity, req.param("criteria"))) {
			Map<String, String> row = row(req.data(), layout, rec);
			for (String f : shown) {
				// "ref.field": the field of the record (or user) that ref points at
				int dot = f.indexOf('.');
				if (dot > 0) {
					row.put(f, pathValue(req.data(), str(rec.get(f.substring(0, dot))), f.substring(dot + 1)));
				} else {
					// a requested field the record has no value for is answered empty
					row.putIfAbsent(f, "");
				}
			}
			Map<String, Object> author = req.data().user(str(rec.get("createdBy")));
			if (author != null) {
				row.put("myAvatar", str(author.get("avatar")));
			}
			if (req.data().record("Activity", str(rec.get("id"))) == rec) {
				// a follow-up, task or report: whether the user likes it, and the like to take back
				Map<String, Object> like = EventApi.myLike(req.data(), str(rec.get("id")), user.get("id"));
				row.put("myLikeFlag", like == null ? "0" : "1");
				row.put("myLikeId", like == null ? "" : str(like.get("id")));
			}
			rows.add(row);
		}
		// the requested fields with their type and label; the fields of the entity's layout are readable
		List<Map<String, Object>> fieldList = new ArrayList<Map<String, Object>>();
		for (String f : shown) {
			Map<String, Object> def = Data.find(fields(layout), "fieldName", f);
			fieldList.add(CrmStubServer.map("fieldName", f, "fieldType", def == null ? "" : def.get("fieldType"),
					"displayLabel", def == null ? "" : def.get("displayLabel"), "readable", def != null));
		}
		// no extra list fields are set up to show under the rows
		Map<String, Object> answer = CrmStubServer.map("data", rows, "fieldList", fieldList,
				"showFieldList", new ArrayList<String>());
		AccountApi.addContacts(req.data(), entity, answer);
		return answer;
	}

	/** The list layout of an entity: its listLayout, else one row per field (at most four). */
	@SuppressWarnings("unchecked")
	static Map<String, Object> listSection(Map<String, Object> layout, String entity) {
		if (layout.get("listLayout") != null) {
			return (Map<String, Object>) layout.get("listLayout");
		}
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> f : fields(layout)) {
			if (rows.size() == 4) {
				break;
			}
			Map<String, Object> cell = CrmStubServer.map("name", f.get("fieldName"), "entity", entity, "type",
					str(f.get("fieldType")).toLowerCase(), "label", f.get("displayLabel"));
			List<Object> cells = new ArrayList<Object>();
			cells.add(cell);
			rows.add(CrmStubServer.map("cells", cells));
		}
		return CrmStubServer.map("isShowFieldName", "true", "rows", rows);
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> listFilters(Map<String, Object> layout) {
		Object f = layout.get("mobileListFilters");
		return f == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) f;
	}

	/** mobileApp/queryCustomizableListView: the list layout, one page of rows and the preset filters. */
	private Object queryCustomizableListView(Request req) {
		req.requireUser();
		String entity = req.param("entityName");
		Map<String, Object> layout = layoutOf(req.data(), entity);
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, Object> rec : page(req, entity, req.param("criteria"))) {
			rows.add(row(req.data(), layout, rec));
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("entityName", entity);
		answer.put("entityLabel", layout.get("entityLabel"));
		answer.put("idFieldName", idFieldName(layout));
		answer.put("section", listSection(layout, entity));
		answer.put("dataList", rows);
		answer.put("filters", listFilters(layout));
		answer.put("useAuditFlow", Boolean.TRUE.equals(layout.get("useAuditFlow")));
		return answer;
	}

	/** mobileApp/queryMobileListFilter: the preset filters of each entity of entityNames (comma separated). */
	private Object mobileListFilters(Request req) {
		req.requireUser();
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		for (String entity : req.param("entityNames", "").split(",")) {
			Map<String, Object> layout = req.data().layout(entity.trim());
			out.put(entity.trim(), layout == null ? new ArrayList<Object>() : listFilters(layout));
		}
		return out;
	}

	/** mobileApp/getSearchFieldsInMobile: the entity's fields, with its creation time, for filters and sorting. */
	private Object searchFields(Request req) {
		req.requireUser();
		String entity = req.param("entity", req.param("entityName"));
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>(fields(layoutOf(req.data(), entity)));
		boolean hasCreatedOn = false;
		for (Map<String, Object> f : out) {
			hasCreatedOn |= "createdOn".equals(f.get("fieldName"));
		}
		if (!hasCreatedOn) {
			out.add(CrmStubServer.map("entityName", entity, "fieldName", "createdOn", "fieldType", "DateTime",
					"displayLabel", req.data().text("creatTime", "createdOn")));
		}
		return out;
	}

	/** The fields a keyword search looks in: the layout's searchFields, else its name field. */
	@SuppressWarnings("unchecked")
	static List<String> keywordFields(Map<String, Object> layout) {
		if (layout.get("searchFields") != null) {
			return (List<String>) layout.get("searchFields");
		}
		List<String> one = new ArrayList<String>();
		one.add(layout.get("nameField") != null ? str(layout.get("nameField")) : "name");
		return one;
	}

	/** mobileApp/getDefaultSearchFields: [{name, label}] of the keyword search fields. */
	private Object defaultSearchFields(Request req) {
		req.requireUser();
		Map<String, Object> layout = layoutOf(req.data(), req.param("entityName"));
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (String name : keywordFields(layout)) {
			String label = name;
			for (Map<String, Object> f : fields(layout)) {
				if (name.equals(f.get("fieldName"))) {
					label = str(f.get("displayLabel"));
				}
			}
			out.add(CrmStubServer.map("name", name, "label", label));
		}
		return out;
	}

	/** mobileApp/buildDefaultSearchCriteria: the criteria matching the keyword in any search field; empty for no keyword. */
	private Object buildSearchCriteria(Request req) {
		req.requireUser();
		Map<String, Object> layout = layoutOf(req.data(), req.param("entityName"));
		String q = req.param("q", "").trim();
		if (q.isEmpty()) {
			return CrmStubServer.ok("");
		}
		StringBuilder c = new StringBuilder("(");
		for (String name : keywordFields(layout)) {
			if (c.length() > 1) {
				c.append(" or ");
			}
			c.append(name).append(" like '%").append(q.replace("'", "''")).append("%'");
		}
		return CrmStubServer.ok(c.append(")").toString());
	}

	/** Whether the user's role holds every right (the administrator). */
	static boolean isAdmin(Data data, Map<String, Object> user) {
		Map<String, Object> role = Data.find(data.list("roles"), "id", user.get("roleId"));
		return role != null && Boolean.TRUE.equals(role.get("allPrivileges"));
	}

	/** mobileApp/checkEntityPrivileges: {create}: whether the user's role grants "<entity>.create" (the administrator's all). */
	private Object entityPrivileges(Request req) {
		Map<String, Object> user = req.requireUser();
		layoutOf(req.data(), req.param("entity"));
		Map<String, Object> role = Data.find(req.data().list("roles"), "id", user.get("roleId"));
		return CrmStubServer.map("create", LoginApi.grants(role, req.param("entity") + ".create"));
	}

	@SuppressWarnings("unchecked")
	static List<String> sharedWith(Map<String, Object> rec) {
		Object s = rec.get("sharedUsers");
		if (!(s instanceof List)) {
			s = new ArrayList<String>();
			rec.put("sharedUsers", s);
		}
		return (List<String>) s;
	}

	/**
	 * mobileApp/checkGenericEntityPrivilegeOn: the user's rights on one record, codes ending 1 view,
	 * 2 transfer, 3 edit, 4 delete, 5 and 6 share and assign: the owner and the administrator have
	 * all, a user it is shared with may view it.
	 */
	private Object recordPrivileges(Request req) {
		Map<String, Object> user = req.requireUser();
		Map<String, Object> rec = recordOf(req.data(), req.param("entityName"), req.param("objectId"));
		String uid = str(user.get("id"));
		boolean owner = isAdmin(req.data(), user) || uid.equals(str(rec.get("owningUser")))
				|| (rec.get("owningUser") == null && uid.equals(str(rec.get("createdBy"))));
		boolean view = owner || sharedWith(rec).contains(uid);
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("9001", view);
		out.put("9002", owner);
		out.put("9003", owner);
		out.put("9004", owner);
		out.put("9005", owner);
		out.put("9006", owner);
		return out;
	}

	/**
	 * mobileApp/getCustomMenu: a record's home page: its shown name, the "info" tab and one tab per
	 * related entity (layout relateMenus: entities whose lookup field points at this record), the
	 * new-related menu and the detail entity.
	 */
	private Object customMenu(Request req) {
		req.requireUser();
		return menuAnswer(req.data(), req.param("entityName"), req.param("entityId", ""));
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> menuAnswer(Data data, String entity, String id) {
		Map<String, Object> layout = layoutOf(data, entity);
		Map<String, Object> rec = RecordQuery.record(data, entity, id);
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		if (rec == null) {
			answer.put("deleted", true);
			return answer;
		}
		String nameField = layout.get("nameField") != null ? str(layout.get("nameField")) : "name";
		answer.put("showLabel", str(rec.get(nameField)));
		answer.put("entityLabel", layout.get("entityLabel"));
		answer.put("deleted", false);
		answer.put("useComment", Boolean.TRUE.equals(layout.get("useComment")));
		answer.put("useAuditFlow", Boolean.TRUE.equals(layout.get("useAuditFlow")));
		List<Map<String, Object>> showMenu = new ArrayList<Map<String, Object>>();
		if (!Boolean.FALSE.equals(layout.get("infoMenu"))) {
			showMenu.add(CrmStubServer.map("menuName", "info", "menuLabel", data.text("info", "Info"), "menuIcon", ""));
		}
		Map<String, String> criteria = new LinkedHashMap<String, String>();
		Map<String, String> relateItems = new LinkedHashMap<String, String>();
		Map<String, List<String>> references = new LinkedHashMap<String, List<String>>();
		Map<String, String> showFields = new LinkedHashMap<String, String>();
		// the new-record menu: a follow-up of each type and the task (eventNavMenu, type 4 the task), each
		// approval type, an account's contacts and files, then the other related entities (relateMenus);
		// each group under its header (a parent entry, named as the app's own built-in menu names it)
		List<Map<String, Object>> recordMenu = new ArrayList<Map<String, Object>>();
		recordMenu.add(recordMenuHeader("freshSplitter"));
		for (Map<String, Object> type : data.list("eventNavMenu")) {
			if (type.get("menuURL") != null) {
				int code = ((Number) type.get("menuURL")).intValue();
				recordMenu.add(recordMenuItem(code == 4 ? "Task" : "Activity", type.get("menuLabel"), code == 4 ? "task" : "fresh", code));
			}
		}
		recordMenu.add(recordMenuHeader("approvalSplitter"));
		for (Map<String, Object> type : data.list("approvalTypeMenus")) {
			recordMenu.add(recordMenuItem(type.get("menuId"), type.get("menuLabel"), "approval", -1));
		}
		recordMenu.add(recordMenuHeader("otherSplitter"));
		if ("Account".equals(entity)) {
			recordMenu.add(recordMenuItem("Contact", data.layout("Contact").get("entityLabel"), "contact", -1));
			recordMenu.add(recordMenuItem("Attachment", data.layout("Attachment").get("entityLabel"), "file", -1));
		}
		Object relate = layout.get("relateMenus");
		if (relate instanceof List) {
			for (Map<String, Object> m : (List<Map<String, Object>>) relate) {
				String relEntity = str(m.get("entityName"));
				Map<String, Object> relLayout = data.layout(relEntity);
				String label = relLayout != null ? str(relLayout.get("entityLabel")) : relEntity;
				showMenu.add(CrmStubServer.map("menuName", relEntity, "menuLabel", label, "menuIcon", ""));
				criteria.put(relEntity, String.format("%s = '%s'", str(m.get("fieldName")), str(rec.get("id"))));
				relateItems.put(label, relEntity);
				showFields.put(relEntity, str(m.get("fieldName")));
				// an entity offered already (the task) or in a group of its own (the approvals) is not repeated
				if (Data.find(recordMenu, "menuId", relEntity) == null && Data.find(recordMenu, "parentId", relEntity.toLowerCase()) == null) {
					recordMenu.add(recordMenuItem(relEntity, label, "korrelat", -1));
				}
				references.computeIfAbsent(relEntity, k -> new ArrayList<String>()).add(str(m.get("fieldName")));
			}
		}
		// a related record, or a work-flow step's record, made from the page links to it by these fields
		Object flow = layout.get("workFlow");
		if (flow instanceof List) {
			for (Map<String, Object> step : (List<Map<String, Object>>) flow) {
				List<String> fields = references.computeIfAbsent(str(step.get("entityName")), k -> new ArrayList<String>());
				if (!fields.contains(str(step.get("relateField")))) {
					fields.add(str(step.get("relateField")));
				}
			}
		}
		answer.put("showMenu", showMenu);
		answer.put("showMenuCriteria", criteria);
		answer.put("relateItemsMap", relateItems);
		answer.put("referenceFieldNameMap", references);
		answer.put("recordMenu", recordMenu);
		answer.put("entityIdName", idFieldName(layout));
		Object inner = layout.get("layout");
		answer.put("detailEntityName", inner instanceof Map ? str(((Map<String, Object>) inner).get("detailEntityName")) : "");
		answer.put("recordMenuShowFields", showFields);
		return answer;
	}

	/** An entry of a record's new-record menu: what it makes (menuId), its group (parentId) and follow-up type. */
	static Map<String, Object> recordMenuItem(Object menuId, Object label, String parentId, int eventTypeCode) {
		return CrmStubServer.map("menuId", menuId, "menuLabel", label, "parentId", parentId, "parent", false,
				"eventTypeCode", eventTypeCode);
	}

	static Map<String, Object> recordMenuHeader(String name) {
		Map<String, Object> header = recordMenuItem("", name, "0", -1);
		header.put("parent", true);
		return header;
	}

	/** mobileApp/queryRecordCount: for each related tab (recordCounts, comma separated) the number of its records. */
	private Object recordCounts(Request req) {
		req.requireUser();
		String id = req.param("id", "");
		Map<String, Object> menu = menuAnswer(req.data(), entityOf(req.data(), id), id);
		Map<?, ?> criteria = (Map<?, ?>) menu.get("showMenuCriteria");
		Map<String, Integer> out = new LinkedHashMap<String, Integer>();
		for (String name : req.param("recordCounts", "").split(",")) {
			if (criteria.containsKey(name)) {
				out.put(name, RecordQuery.select(req.data(), name, str(criteria.get(name))).size());
			}
		}
		return out;
	}

	/** The records named by "ids" (comma separated) of entity "entity". */
	static List<Map<String, Object>> records(Request req) {
		String entity = req.param("entity");
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (String id : req.param("ids", "").split(",")) {
			if (!id.trim().isEmpty()) {
				out.add(recordOf(req.data(), entity, id.trim()));
			}
		}
		if (out.isEmpty()) {
			throw new CrmStubServer.ApiError(req.data().text("recordNotExistOrDelete", "record not found"));
		}
		return out;
	}

	/** The users named by "owningUser" (comma separated ids); each must exist. */
	static List<String> users(Request req) {
		List<String> out = new ArrayList<String>();
		for (String id : req.param("owningUser", "").split(",")) {
			if (id.trim().isEmpty()) {
				continue;
			}
			if (req.data().user(id.trim()) == null) {
				throw new CrmStubServer.ApiError(req.data().text("userNotExist", "no such user: " + id));
			}
			out.add(id.trim());
		}
		if (out.isEmpty()) {
			throw new CrmStubServer.ApiError(req.data().text("pleaseSelectUser", "no user chosen"));
		}
		return out;
	}

	/** mobileApp/shareRecord: the records are shared with the users. */
	private Object share(Request req) {
		req.requireUser();
		List<String> users = users(req);
		for (Map<String, Object> rec : records(req)) {
			tell(req, rec, users, "share");
			List<Map<String, Object>> shared = related(req, rec, "relationShareEntities");
			shared.add(rec);
			for (Map<String, Object> r : shared) {
				for (String u : users) {
					if (!sharedWith(r).contains(u) && !u.equals(str(r.get("owningUser")))) {
						sharedWith(r).add(u);
					}
				}
			}
		}
		return CrmStubServer.ok(req.data().text("shareSuccess", "shared"));
	}

	/** mobileApp/assign: the records get the user as their owner. */
	private Object assign(Request req) {
		req.requireUser();
		String owner = users(req).get(0);
		for (Map<String, Object> rec : records(req)) {
			tell(req, rec, Arrays.asList(owner), "assign");
			for (Map<String, Object> r : related(req, rec, "relationShareEntities")) {
				if (!sharedWith(r).contains(owner) && !owner.equals(str(r.get("owningUser")))) {
					sharedWith(r).add(owner);
				}
			}
			List<Map<String, Object>> assigned = related(req, rec, "relationAssignEntities");
			assigned.add(rec);
			for (Map<String, Object> r : assigned) {
				r.put("owningUser", owner);
				sharedWith(r).remove(owner);
			}
		}
		return CrmStubServer.ok(req.data().text("assignSuccess", "assigned"));
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> relateMenus(Map<String, Object> layout) {
		Object relate = layout == null ? null : layout.get("relateMenus");
		return relate instanceof List ? (List<Map<String, Object>>) relate : new ArrayList<Map<String, Object>>();
	}

	/** mobileApp/getAssignShareRelations: the entities related to a record of entityName (its relateMenus), to assign or share along. */
	private Object assignShareRelations(Request req) {
		req.requireUser();
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : relateMenus(layoutOf(req.data(), req.param("entityName", "")))) {
			Map<String, Object> relLayout = req.data().layout(str(m.get("entityName")));
			out.add(CrmStubServer.map("entityName", m.get("entityName"), "entityLabel",
					relLayout != null ? relLayout.get("entityLabel") : m.get("entityName")));
		}
		return CrmStubServer.map("relationEntities", out);
	}

	/** The records of the related entities named in the parameter (comma separated) that point at the record. */
	static List<Map<String, Object>> related(Request req, Map<String, Object> rec, String param) {
		List<String> names = Arrays.asList(req.param(param, "").split(","));
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : relateMenus(req.data().layout(req.param("entity", "")))) {
			if (names.contains(str(m.get("entityName")))) {
				for (Map<String, Object> r : req.data().records(str(m.get("entityName")))) {
					if (str(rec.get("id")).equals(str(r.get(str(m.get("fieldName")))))) {
						out.add(r);
					}
				}
			}
		}
		return out;
	}

	/** With sendMessage, each user is told of the record assigned or shared to them. */
	static void tell(Request req, Map<String, Object> rec, List<String> users, String what) {
		if (!"true".equals(req.param("sendMessage"))) {
			return;
		}
		Map<String, Object> sender = req.requireUser();
		Map<String, Object> layout = layoutOf(req.data(), req.param("entity"));
		Object nameField = layout.get("nameField");
		for (String u : users) {
			req.data().list("notifications").add(CrmStubServer.map("msgId", "msg-" + what + "-" + rec.get("id") + "-" + u,
					"userId", u, "msgType", what, "content", str(sender.get("name")),
					"recordContent", str(rec.get(nameField == null ? "name" : str(nameField))), "entityName", req.param("entity"),
					"entityLabel", layout.get("entityLabel"), "relatedId", rec.get("id"), "sender", sender.get("name"),
					"senderHeadImg", str(sender.get("avatar")), "time", System.currentTimeMillis(), "unRead", true));
		}
	}

	/** The record with this id in any entity. */
	static Map<String, Object> anyRecord(Data data, String id) {
		for (String entity : data.map("records").keySet()) {
			Map<String, Object> rec = data.record(entity, id);
			if (rec != null) {
				return rec;
			}
		}
		throw new CrmStubServer.ApiError(data.text("recordNotExistOrDelete", "record not found"));
	}

	/** mobileShare/findShare: the users a record is shared with. */
	private Object findShare(Request req) {
		req.requireUser();
		Map<String, Object> rec = anyRecord(req.data(), req.param("recordId", ""));
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (String uid : sharedWith(rec)) {
			Map<String, Object> u = req.data().user(uid);
			if (u != null) {
				out.add(CrmStubServer.map("userId", uid, "userName", u.get("name"), "head", str(u.get("avatar"))));
			}
		}
		return CrmStubServer.ok(out);
	}

	/** mobileShare/revokeShare: the users (userIds) no longer share the record. */
	private Object revokeShare(Request req) {
		req.requireUser();
		Map<String, Object> rec = anyRecord(req.data(), req.param("entityId", ""));
		int before = sharedWith(rec).size();
		for (String uid : req.param("userIds", "").split(",")) {
			sharedWith(rec).remove(uid.trim());
		}
		if (sharedWith(rec).size() == before) {
			throw new CrmStubServer.ApiError(req.data().text("pleaseChooseToCancelSharingUsersFirst", "no share to revoke"));
		}
		return CrmStubServer.ok(req.data().text("revokeShareSuccess", "share revoked"));
	}

	/** mobileWaybill/orderInfo: the record's waybill fields (layout waybillFields) as [{label, value}]. */
	@SuppressWarnings("unchecked")
	private Object waybillInfo(Request req) {
		req.requireUser();
		String id = req.param("id", "");
		Map<String, Object> rec = anyRecord(req.data(), id);
		String entity = entityOf(req.data(), id);
		Map<String, Object> layout = layoutOf(req.data(), entity);
		List<String> names = layout.get("waybillFields") instanceof List ? (List<String>) layout.get("waybillFields")
				: new ArrayList<String>();
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		Map<String, String> shown = row(req.data(), layout, rec);
		for (Map<String, Object> f : fields(layout)) {
			String name = str(f.get("fieldName"));
			if (names.contains(name)) {
				Map<String, String> item = new LinkedHashMap<String, String>();
				item.put("label", str(f.get("displayLabel")));
				item.put("value", shown.get(name));
				items.add(item);
			}
		}
		return CrmStubServer.map("data", items);
	}

	static String entityOf(Data data, String id) {
		for (String entity : data.map("records").keySet()) {
			if (data.record(entity, id) != null) {
				return entity;
			}
		}
		throw new CrmStubServer.ApiError(data.text("recordNotExistOrDelete", "record not found"));
	}

	/** mobileWaybill/order: the waybill is ordered (waybillStatus 1); an ordered one cannot be ordered again. */
	private Object waybillOrder(Request req) {
		req.requireUser();
		Map<String, Object> rec = anyRecord(req.data(), req.param("id", ""));
		if ("1".equals(str(rec.get("waybillStatus")))) {
			throw new CrmStubServer.ApiError(req.data().text("waybillAlreadyOrdered", "already ordered"));
		}
		rec.put("waybillStatus", "1");
		return CrmStubServer.ok(req.data().text("orderSuccess", "ordered"));
	}

	/** mobileWaybill/cancelOrder: an ordered waybill is cancelled (waybillStatus 2). */
	private Object waybillCancel(Request req) {
		req.requireUser();
		Map<String, Object> rec = anyRecord(req.data(), req.param("id", ""));
		if (!"1".equals(str(rec.get("waybillStatus")))) {
			throw new CrmStubServer.ApiError(req.data().text("waybillNotOrdered", "not ordered"));
		}
		rec.put("waybillStatus", "2");
		return CrmStubServer.ok(req.data().text("cancelOrderSuccess", "order cancelled"));
	}

	/**
	 * The work flow of a record: its entity layout's workFlow steps, each done (state 1) once the step's
	 * required number of records of its entity point at the record through the step's relateField.
	 */
	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> steps(Data data, String id) {
		String entity = entityOf(data, id);
		Object wf = layoutOf(data, entity).get("workFlow");
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		if (!(wf instanceof List)) {
			return out;
		}
		for (Map<String, Object> step : (List<Map<String, Object>>) wf) {
			String stepEntity = str(step.get("entityName"));
			List<Map<String, Object>> done = RecordQuery.select(data, stepEntity,
					String.format("%s = '%s'", str(step.get("relateField")), id));
			Map<String, Object> bean = new LinkedHashMap<String, Object>(step);
			Map<String, Object> stepLayout = data.layout(stepEntity);
			bean.put("entityLabel", stepLayout != null ? stepLayout.get("entityLabel") : stepEntity);
			bean.put("workFlowHistoryId", id + ":" + str(step.get("flowStepId")));
			// a step is done once it has its required number of records (default one)
			int required = step.get("required") == null ? 1 : ((Number) step.get("required")).intValue();
			bean.put("state", done.size() >= required ? 1 : 0);
			bean.put("records", done);
			out.add(bean);
		}
		return out;
	}

	private static Map<String, Object> step(List<Map<String, Object>> steps, String flowStepId, Data data) {
		for (Map<String, Object> s : steps) {
			if (str(s.get("flowStepId")).equals(flowStepId)) {
				return s;
			}
		}
		throw new CrmStubServer.ApiError(data.text("notSetFlow", "no such flow step"));
	}

	/** mobileWorkFlow/getWorkFlow: the record's steps. */
	private Object workFlows(Request req) {
		req.requireUser();
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> s : steps(req.data(), req.param("id", ""))) {
			Map<String, Object> bean = new LinkedHashMap<String, Object>(s);
			bean.remove("records");
			bean.remove("relateField");
			out.add(bean);
		}
		return out;
	}

	/** mobileWorkFlow/checkFlowOrder: a step may be worked on once every step before it is done. */
	private Object checkFlowOrder(Request req) {
		req.requireUser();
		for (Map<String, Object> s : steps(req.data(), req.param("relatedId", ""))) {
			if (str(s.get("flowStepId")).equals(req.param("flowStepId"))) {
				return CrmStubServer.ok("true");
			}
			if (((Number) s.get("state")).intValue() == 0) {
				return CrmStubServer.ok("false");
			}
		}
		throw new CrmStubServer.ApiError(req.data().text("notSetFlow", "no such flow step"));
	}

	/** mobileWorkFlow/getUpdateRecord: which record of the step to edit: none, one (its id) or several. */
	@SuppressWarnings("unchecked")
	private Object updateRecord(Request req) {
		req.requireUser();
		Map<String, Object> s = step(steps(req.data(), req.param("relativeId", "")), req.param("flowStepId"), req.data());
		List<Map<String, Object>> recs = (List<Map<String, Object>>) s.get("records");
		if (recs.isEmpty()) {
			return CrmStubServer.map("notFound", req.data().text("recordNotExistOrDelete", "no record to edit"));
		}
		if (recs.size() == 1) {
			return CrmStubServer.map("one", recs.get(0).get("id"));
		}
		return CrmStubServer.map("multi", recs.size());
	}

	/** mobileWorkFlow/showUpdateRecordList: the step's records to choose from: titleMap, dataList, idFieldName. */
	@SuppressWarnings("unchecked")
	private Object updateRecordList(Request req) {
		req.requireUser();
		Map<String, Object> s = step(steps(req.data(), req.param("relativeId", "")), req.param("flowStepId"), req.data());
		String entity = str(s.get("entityName"));
		Map<String, Object> layout = layoutOf(req.data(), entity);
		Map<String, String> titles = new LinkedHashMap<String, String>();
		Iterator<Map<String, Object>> it = fields(layout).iterator();
		while (it.hasNext() && titles.size() < 3) {
			Map<String, Object> f = it.next();
			titles.put(str(f.get("fieldName")), str(f.get("displayLabel")));
		}
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, Object> rec : (List<Map<String, Object>>) s.get("records")) {
			rows.add(row(req.data(), layout, rec));
		}
		return CrmStubServer.map("titleMap", titles, "dataList", rows, "idFieldName", idFieldName(layout));
	}

	/** The field of the record with this id, a user's id shown as the user's name; "" when there is none. */
	static String pathValue(Data data, String id, String field) {
		if (id.isEmpty()) {
			return "";
		}
		for (String entity : data.map("records").keySet()) {
			Map<String, Object> rec = data.record(entity, id);
			if (rec != null) {
				String v = str(rec.get(field));
				Map<String, Object> user = data.user(v);
				return user != null ? str(user.get("name")) : v;
			}
		}
		return "";
	}
}
