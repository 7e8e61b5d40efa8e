// The stub server's customizable-record area: entity layouts and records, created, read, updated and
// deleted through the customizable-layout paths, with duplicate checks, required-field conditions,
// cascades, computed fields and drafts, all worked out on the stored layouts and records.
package com.velnorel.stubserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CustomizableApi implements CrmStubServer.Api {

	@Override
	public void register(CrmStubServer s) {
		s.on("mobileApp/queryCustomizableLayout", this::queryLayout);
		s.on("mobileApp/queryCustomizableEditListLayout", this::queryEditListLayout);
		s.on("mobileApp/create", this::create);
		s.on("mobileApp/createWithDetail", this::create);
		s.on("mobileApp/update", this::update);
		s.on("mobileApp/updateWithDetail", this::update);
		s.on("mobileApp/delete", this::delete);
		s.on("mobileApp/getCascade", this::cascade);
		s.on("mobileApp/evalComputeField", this::evalCompute);
		s.on("mobileApp/queryLookupList", this::lookupList);
		s.on("fieldRequiredCondition/required", this::required);
		s.on("customizedSystemCtrl/fieldMappingManager", this::fieldMapping);
		s.on("mobileRepeat/checkRepeat", this::checkRepeat);
		s.on("mobileRepeat/coverRecord", this::coverRecord);
		s.on("mobileDraft/setDraft42", this::setDraft);
		s.on("draft/draftList", this::draftList);
		s.on("draft/removeDraft", this::removeDraft);
	}

	private static String str(Object o) {
		return o == null ? "" : o.toString();
	}

	private Map<String, Object> layoutOf(Request req, String entity) {
		Map<String, Object> layout = req.data().layout(entity);
		if (layout == null) {
			throw new CrmStubServer.ApiError(req.data().text("checkIfThelayoutComplted", "no layout for " + entity));
		}
		return layout;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> fields(Map<String, Object> layout) {
		Object f = layout.get("fields");
		return f == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) f;
	}

	/** The name a record is shown by: its entity's nameField (default "name"); users and pools as RecordQuery.records holds them. */
	private String displayName(Request req, String entity, Object id) {
		Map<String, Object> rec = RecordQuery.record(req.data(), entity, str(id));
		if (rec == null) {
			return "";
		}
		Map<String, Object> layout = req.data().layout(entity);
		String nameField = layout != null && layout.get("nameField") != null ? str(layout.get("nameField")) : "name";
		return str(rec.get(nameField));
	}

	/** A stored record as the app reads it: lookups and pick lists carry their id under "-value", their text under the name. */
	@SuppressWarnings("unchecked")
	private Map<String, String> toClient(Request req, Map<String, Object> layout, Map<String, Object> rec) {
		Map<String, String> out = new LinkedHashMap<String, String>();
		out.put("id", str(rec.get("id")));
		for (Map<String, Object> f : fields(layout)) {
			String name = str(f.get("fieldName"));
			String type = str(f.get("fieldType"));
			Object v = rec.get(name);
			if ("Lookup".equalsIgnoreCase(type)) {
				out.put(name + "-value", str(v));
				out.put(name, v == null || "".equals(v) ? "" : displayName(req, str(f.get("lookupEntity")), v));
			} else if ("PickList".equalsIgnoreCase(type)) {
				out.put(name + "-value", str(v));
				String label = "";
				for (Map<String, Object> e : (List<Map<String, Object>>) f.get("listEntries")) {
					if (str(v).equals(str(((Number) e.get("value")).intValue()))) {
						label = str(e.get("label"));
					}
				}
				out.put(name, label);
			} else {
				out.put(name, str(v));
			}
		}
		return out;
	}

	private Map<String, Object> layoutAnswer(Request req, String entity) {
		Map<String, Object> layout = layoutOf(req, entity);
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("entityName", entity);
		answer.put("entityLabel", layout.get("entityLabel"));
		answer.put("idFieldName", "id");
		answer.put("distinguish", false);
		answer.put("layout", layout.get("layout"));
		answer.put("fields", layout.get("fields"));
		answer.put("useComment", Boolean.TRUE.equals(layout.get("useComment")));
		answer.put("useAuditFlow", Boolean.TRUE.equals(layout.get("useAuditFlow")));
		return answer;
	}

	/**
	 * The layout without the cells and fields of another entity than its entityName: a form of two
	 * entities (an account with its contact) is for creating only.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> ownPart(Map<String, Object> layout) {
		Object entity = layout.get("entityName");
		if (entity == null) {
			return layout;
		}
		Map<String, Object> own = Data.copy(layout);
		List<Map<String, Object>> sections = (List<Map<String, Object>>) ((Map<String, Object>) own.get("layout")).get("sections");
		for (Map<String, Object> section : sections) {
			List<Map<String, Object>> rows = (List<Map<String, Object>>) section.get("rows");
			for (Map<String, Object> row : rows) {
				((List<Map<String, Object>>) row.get("cells")).removeIf(c -> c.get("entity") != null && !entity.equals(c.get("entity")));
			}
			rows.removeIf(row -> ((List<?>) row.get("cells")).isEmpty());
		}
		sections.removeIf(section -> ((List<?>) section.get("rows")).isEmpty());
		fields(own).removeIf(f -> f.get("entityName") != null && !entity.equals(f.get("entityName")));
		return own;
	}

	@SuppressWarnings("unchecked")
	private Object queryLayout(Request req) {
		req.requireUser();
		String entity = req.param("entityName");
		Map<String, Object> answer = layoutAnswer(req, entity);
		String id = req.param("entityId", "");
		String history = req.param("historyId", "");
		if ("".equals(id) && history.contains(":")) {
			// a work-flow step's page: historyId is "<record id>:<flowStepId>" (ListApi.steps); its first record is shown
			for (Map<String, Object> step : ListApi.steps(req.data(), history.substring(0, history.lastIndexOf(':')))) {
				List<Map<String, Object>> recs = (List<Map<String, Object>>) step.get("records");
				if (history.endsWith(":" + step.get("flowStepId")) && !recs.isEmpty()) {
					id = str(recs.get(0).get("id"));
				}
			}
		}
		if (!"".equals(id)) {
			Map<String, Object> rec = RecordQuery.record(req.data(), entity, id);
			if (rec == null) {
				throw new CrmStubServer.ApiError(req.data().text("recordNotExistOrDelete", "record not found"));
			}
			Map<String, Object> own = ownPart(layoutOf(req, entity));
			answer.put("layout", own.get("layout"));
			answer.put("fields", own.get("fields"));
			answer.put("data", toClient(req, own, rec));
		} else {
			// a new record made on another record's page (relativeId) links to it through its lookups of that record's entity
			Map<String, String> data = new LinkedHashMap<String, String>();
			String relative = req.param("relativeId", "");
			for (Map<String, Object> f : fields(layoutOf(req, entity))) {
				String relEntity = str(f.get("lookupEntity"));
				if (req.data().map("records").containsKey(relEntity) && req.data().record(relEntity, relative) != null) {
					data.put(str(f.get("fieldName")) + "-value", relative);
					data.put(str(f.get("fieldName")), displayName(req, relEntity, relative));
				}
			}
			answer.put("data", data);
		}
		return answer;
	}

	private Object queryEditListLayout(Request req) {
		req.requireUser();
		String entity = req.param("entityName");
		Map<String, Object> answer = layoutAnswer(req, entity);
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		String master = req.param("masterDetailId", "");
		for (Map<String, Object> rec : req.data().records(entity)) {
			if (!"".equals(master) && master.equals(str(rec.get("masterDetailId")))) {
				rows.add(toClient(req, layoutOf(req, entity), rec));
			}
		}
		answer.put("dataList", rows);
		return answer;
	}

	/** Copies the form's values into the record: the "-value"/"-dValue" companions are not stored. */
	private void apply(Map<String, Object> layout, Map<String, Object> rec, Map<String, Object> data) {
		for (Map.Entry<String, Object> e : data.entrySet()) {
			String k = e.getKey();
			if (k.endsWith("-value") || k.endsWith("-dValue") || "id".equals(k)) {
				continue;
			}
			for (Map<String, Object> f : fields(layout)) {
				if (k.equals(f.get("fieldName"))) {
					rec.put(k, e.getValue() == null ? "" : e.getValue());
				}
			}
		}
		rec.put("modifiedOn", Data.now());
	}

	/** Saves the detail lines sent with a record (detailData): new lines are added under the record, known ones updated. */
	@SuppressWarnings("unchecked")
	private void saveDetails(Request req, Map<String, Object> layout, String masterId) {
		Object details = req.jsonParam("detailData");
		String detailEntity = str(((Map<String, Object>) layout.get("layout")).get("detailEntityName"));
		if (!(details instanceof List) || "".equals(detailEntity)) {
			return;
		}
		Map<String, Object> detailLayout = layoutOf(req, detailEntity);
		for (Map<String, Object> row : (List<Map<String, Object>>) details) {
			// the app sends the text of detail lines URI-encoded
			for (Map.Entry<String, Object> e : row.entrySet()) {
				if (e.getValue() instanceof String) {
					e.setValue(java.net.URLDecoder.decode((String) e.getValue(), java.nio.charset.StandardCharsets.UTF_8));
				}
			}
			Map<String, Object> rec = req.data().record(detailEntity, str(row.get("id")));
			if (rec == null) {
				rec = req.data().insert(detailEntity, new LinkedHashMap<String, Object>());
				rec.put("masterDetailId", masterId);
			}
			apply(detailLayout, rec, row);
		}
	}

	private Object create(Request req) {
		Map<String, Object> user = req.requireUser();
		String entity = req.param("entityName");
		Map<String, Object> layout = layoutOf(req, entity);
		Map<String, Object> rec = new LinkedHashMap<String, Object>();
		apply(layout, rec, req.mapParam("entityData"));
		// a field the form leaves empty takes the default value its layout declares
		for (Map<String, Object> f : fields(layout)) {
			if (f.get("defaultValue") != null && "".equals(str(rec.get(str(f.get("fieldName")))))) {
				rec.put(str(f.get("fieldName")), f.get("defaultValue"));
			}
		}
		rec.put("createdOn", Data.now());
		if ("".equals(str(rec.get("owningUser")))) {
			rec.put("owningUser", user.get("id"));
		}
		rec.put("createdBy", user.get("id"));
		if ("Approval".equals(entity)) {
			// an approval counts its comments, history and shares from 0
			for (String counter : EventApi.COUNTERS) {
				rec.put(counter, "0");
			}
		}
		// a pool account is an Account lying in a pool (see RecordQuery.records)
		req.data().insert("AccountPool".equals(entity) ? "Account" : entity, rec);
		saveDetails(req, layout, str(rec.get("id")));
		return CrmStubServer.map("success", true, "entityId", rec.get("id"));
	}

	private Object update(Request req) {
		req.requireUser();
		String entity = req.param("entityName");
		Map<String, Object> layout = layoutOf(req, entity);
		Map<String, Object> data = req.mapParam("entityData");
		String id = req.param("recordId", str(data.get("id")));
		if ("".equals(id) && layout.get("idFieldName") != null) {
			// the app may name the record by its entity's id field (e.g. activityId)
			id = str(data.get(str(layout.get("idFieldName"))));
		}
		Map<String, Object> rec = RecordQuery.record(req.data(), entity, id);
		if (rec == null) {
			throw new CrmStubServer.ApiError(req.data().text("recordNotExistOrDelete", "record not found"));
		}
		apply(layout, rec, data);
		saveDetails(req, layout, id);
		return CrmStubServer.map("success", true, "entityId", id);
	}

	@SuppressWarnings("unchecked")
	private Object delete(Request req) {
		req.requireUser();
		String id = req.param("entityId");
		for (Object list : req.data().map("records").values()) {
			Iterator<Map<String, Object>> it = ((List<Map<String, Object>>) list).iterator();
			while (it.hasNext()) {
				if (id.equals(str(it.next().get("id")))) {
					it.remove();
					return CrmStubServer.ok(true);
				}
			}
		}
		throw new CrmStubServer.ApiError(req.data().text("recordNotExistOrDelete", "record not found"));
	}

	/**
	 * The cascade rules (layouts.<entity>.cascades) touching the field: for the main field of a rule,
	 * the associate lookup to narrow (relationField='id'); for its associate field, the main record the
	 * picked record belongs to (its relationField), to fill in.
	 */
	@SuppressWarnings("unchecked")
	private Object cascade(Request req) {
		req.requireUser();
		Map<String, Object> layout = layoutOf(req, req.param("entity"));
		String fieldName = req.param("fieldName");
		List<Object> items = new ArrayList<Object>();
		Object rules = layout.get("cascades");
		if (rules instanceof List) {
			for (Map<String, Object> rule : (List<Map<String, Object>>) rules) {
				if (fieldName.equals(rule.get("mainField"))) {
					items.add(CrmStubServer.map("main", true, "mainField", rule.get("mainField"), "associateField",
							rule.get("associateField"), "relationField", rule.get("relationField")));
				} else if (fieldName.equals(rule.get("associateField"))) {
					List<Object> result = new ArrayList<Object>();
					Map<String, Object> picked = req.data().record(lookupEntity(layout, fieldName), req.param("id", ""));
					Object mainId = picked == null ? null : picked.get(str(rule.get("relationField")));
					if (mainId != null && !"".equals(mainId)) {
						String mainEntity = lookupEntity(layout, str(rule.get("mainField")));
						result.add(CrmStubServer.map("id", str(mainId), "name", displayName(req, mainEntity, mainId)));
					}
					items.add(CrmStubServer.map("associate", true, "mainField", rule.get("mainField"), "associateField",
							rule.get("associateField"), "relationField", rule.get("relationField"), "result", result));
				}
			}
		}
		return CrmStubServer.map("cascade", items);
	}

	/** The entity a lookup field of the layout points at. */
	private static String lookupEntity(Map<String, Object> layout, String fieldName) {
		for (Map<String, Object> f : fields(layout)) {
			if (fieldName.equals(f.get("fieldName"))) {
				return str(f.get("lookupEntity"));
			}
		}
		return "";
	}

	/** Computed fields (layouts.<entity>.computes: field -> "a*b" or "a+b") worked out from the given values. */
	@SuppressWarnings("unchecked")
	private Object evalCompute(Request req) {
		req.requireUser();
		Map<String, Object> layout = layoutOf(req, req.param("entityName"));
		Map<String, Object> data = req.mapParam("entityData");
		Map<String, Object> computes = (Map<String, Object>) layout.get("computes");
		Map<String, String> out = new LinkedHashMap<String, String>();
		for (Object name : (List<Object>) req.jsonParam("computeFields")) {
			String expr = computes == null ? null : str(computes.get(str(name)));
			if (expr == null || expr.isEmpty()) {
				continue;
			}
			String op = expr.contains("*") ? "\\*" : "\\+";
			String[] parts = expr.split(op);
			double a = num(data.get(parts[0].trim()));
			double b = num(data.get(parts[1].trim()));
			double v = expr.contains("*") ? a * b : a + b;
			out.put(str(name), v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v));
		}
		return out;
	}

	private static double num(Object o) {
		try {
			return Double.parseDouble(str(o));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Records of an entity to pick for a lookup, by the typed word and the cascade's condition field='id'. */
	private Object lookupList(Request req) {
		req.requireUser();
		String entity = req.param("entityName");
		String word = req.param("searchWord", "");
		String criteria = req.param("criteria", "");
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		// a user lookup lists the users (RecordQuery.records: without their passwords), each by its name
		for (Map<String, Object> rec : RecordQuery.records(req.data(), entity)) {
			String name = displayName(req, entity, rec.get("id"));
			if (!word.isEmpty() && !name.toLowerCase().contains(word.toLowerCase())) {
				continue;
			}
			if (criteria.contains("='")) {
				String field = criteria.substring(0, criteria.indexOf("='"));
				String value = criteria.substring(criteria.indexOf("='") + 2, criteria.lastIndexOf('\''));
				if (!value.equals(str(rec.get(field)))) {
					continue;
				}
			}
			Map<String, String> row = new LinkedHashMap<String, String>();
			for (Map.Entry<String, Object> e : rec.entrySet()) {
				row.put(e.getKey(), str(e.getValue()));
			}
			row.put("name", name);
			rows.add(row);
		}
		return CrmStubServer.map("data", rows);
	}

	/**
	 * Required conditions (layouts.<entity>.requiredWhen: field -> {field, value}): the field is
	 * required while another field has the value; also every named required field must be filled.
	 */
	@SuppressWarnings("unchecked")
	private Object required(Request req) {
		req.requireUser();
		String entity = req.param("R_ENTITY_NAME");
		List<String> names = new ArrayList<String>();
		for (String n : req.param("R_FIELD_NAMES", "").split(",")) {
			if (!n.isEmpty()) {
				names.add(n);
			}
		}
		Map<String, Object> layout = layoutOf(req, entity);
		Object when = layout.get("requiredWhen");
		if (when instanceof Map) {
			for (Map.Entry<String, Object> e : ((Map<String, Object>) when).entrySet()) {
				names.add(e.getKey());
			}
		}
		if (req.param("R_DETAIL_DATA") != null) {
			for (Map<String, Object> row : (List<Map<String, Object>>) req.jsonParam("R_DETAIL_DATA")) {
				String missing = firstMissing(names, row, when);
				if (missing != null) {
					return CrmStubServer.map("detail", CrmStubServer.map("id", str(row.get("id")), "required_field", missing));
				}
			}
			return CrmStubServer.ok(true);
		}
		String missing = firstMissing(names, req.mapParam("R_ENTITY_DATA"), when);
		return missing == null ? CrmStubServer.ok(true) : CrmStubServer.map("required_field", missing);
	}

	@SuppressWarnings("unchecked")
	private static String firstMissing(List<String> names, Map<String, Object> data, Object when) {
		for (String n : names) {
			if (when instanceof Map && ((Map<String, Object>) when).containsKey(n)) {
				Map<String, Object> cond = (Map<String, Object>) ((Map<String, Object>) when).get(n);
				if (!str(cond.get("value")).equals(str(data.get(str(cond.get("field")))))) {
					continue;
				}
			}
			if (str(data.get(n)).trim().isEmpty()) {
				return n;
			}
		}
		return null;
	}

	/** The field mapping of a lookup (layouts.<entity>.fieldMappings.<field>: target -> source field of the picked record). */
	@SuppressWarnings("unchecked")
	private Object fieldMapping(Request req) {
		req.requireUser();
		Map<String, Object> layout = layoutOf(req, req.param("entity"));
		List<Object> out = new ArrayList<Object>();
		Object all = layout.get("fieldMappings");
		if (all instanceof Map && ((Map<String, Object>) all).get(req.param("field")) instanceof Map) {
			Map<String, Object> mapping = (Map<String, Object>) ((Map<String, Object>) all).get(req.param("field"));
			String lookupEntity = str(mapping.get("entity"));
			Map<String, Object> src = req.data().record(lookupEntity, req.param("id"));
			if (src != null) {
				for (Map.Entry<String, Object> e : ((Map<String, Object>) mapping.get("fields")).entrySet()) {
					out.add(CrmStubServer.map("destName", e.getKey(), "destValue", str(src.get(str(e.getValue())))));
				}
			}
		}
		return out;
	}

	/** Records of the entity with the same value in one of its repeat fields (layouts.<entity>.repeatFields). */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> duplicates(Request req, String entity, Map<String, Object> data) {
		Map<String, Object> layout = layoutOf(req, entity);
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		Object repeatFields = layout.get("repeatFields");
		if (!(repeatFields instanceof List)) {
			return found;
		}
		for (Map<String, Object> rec : req.data().records(entity)) {
			if (str(rec.get("id")).equals(str(data.get("id")))) {
				continue;
			}
			for (Object f : (List<Object>) repeatFields) {
				String v = str(data.get(str(f))).trim();
				if (!v.isEmpty() && v.equalsIgnoreCase(str(rec.get(str(f))).trim())) {
					found.add(rec);
					break;
				}
			}
		}
		return found;
	}

	@SuppressWarnings("unchecked")
	private Object checkRepeat(Request req) {
		req.requireUser();
		String entity = req.param("entityName");
		List<Map<String, Object>> found = duplicates(req, entity, req.mapParam("entityData"));
		if (found.isEmpty()) {
			return CrmStubServer.map("result", true);
		}
		Map<String, Object> layout = layoutOf(req, entity);
		List<Object> title = new ArrayList<Object>();
		for (Object f : (List<Object>) layout.get("repeatFields")) {
			for (Map<String, Object> field : fields(layout)) {
				if (str(f).equals(field.get("fieldName"))) {
					title.add(CrmStubServer.map("name", f, "label", field.get("displayLabel")));
				}
			}
		}
		List<Object> rows = new ArrayList<Object>();
		for (Map<String, Object> rec : found) {
			Map<String, String> row = toClient(req, layout, rec);
			row.put("recordId", str(rec.get("id")));
			rows.add(row);
		}
		boolean forbid = Boolean.TRUE.equals(layout.get("forbidRepeatSave"));
		return CrmStubServer.map("repeat", CrmStubServer.map("forbidSave", forbid, "save", !forbid, "create", !forbid,
				"cover", true, "rem", CrmStubServer.map("title", title, "data", rows)));
	}

	private Object coverRecord(Request req) {
		req.requireUser();
		String entity = req.param("entityName");
		Map<String, Object> layout = layoutOf(req, entity);
		List<String> ids = new ArrayList<String>();
		for (String id : req.param("coverIds", "").split(",")) {
			Map<String, Object> rec = req.data().record(entity, id);
			if (rec != null) {
				apply(layout, rec, req.mapParam("entityData"));
				ids.add(id);
			}
		}
		if (ids.isEmpty()) {
			throw new CrmStubServer.ApiError(req.data().text("recordNotExistOrDelete", "record not found"));
		}
		return CrmStubServer.map("success", true, "entityId", ids.get(0));
	}

	/** A draft: the form's values as text, per user; draftId updates that draft. */
	private Object setDraft(Request req) {
		Map<String, Object> user = req.requireUser();
		String entity = req.param("entityName");
		Map<String, Object> layout = layoutOf(req, entity);
		Map<String, Object> draft = Data.find(req.data().list("drafts"), "draftId", req.param("draftId", "-"));
		if (draft == null) {
			draft = new LinkedHashMap<String, Object>();
			draft.put("draftId", req.data().newId("095-"));
			draft.put("owner", user.get("id"));
			req.data().list("drafts").add(draft);
		}
		draft.put("entityName", entity);
		draft.put("entityLabel", layout.get("entityLabel"));
		draft.put("modifiedOn", Data.now());
		draft.put("mainData", CrmStubServer.map("entityData", req.param("mainData", "{}")));
		Object details = req.jsonParam("detailData");
		draft.put("detailData", details instanceof List ? details : new ArrayList<Object>());
		return CrmStubServer.map("success", true, "draftId", draft.get("draftId"));
	}

	private Object draftList(Request req) {
		Map<String, Object> user = req.requireUser();
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> d : req.data().list("drafts")) {
			if (str(user.get("id")).equals(str(d.get("owner")))) {
				out.add(d);
			}
		}
		return out;
	}

	private Object removeDraft(Request req) {
		req.requireUser();
		Map<String, Object> draft = Data.find(req.data().list("drafts"), "draftId", req.param("draftId"));
		if (draft == null) {
			throw new CrmStubServer.ApiError(req.data().text("recordNotExistOrDelete", "draft not found"));
		}
		req.data().list("drafts").remove(draft);
		return CrmStubServer.ok(true);
	}
}
