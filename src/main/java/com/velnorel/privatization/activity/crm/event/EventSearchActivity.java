/*
 * Configures the shared record-content search for activities or tasks. It supplies the hint,
 * entity name, fields and extra criteria from the intent, and turns a tapped result row into an
 * intent for the event's detail view.
 */
package com.velnorel.privatization.activity.crm.event;

import android.content.Intent;

import com.velnorel.privatization.activity.crm.RecordContentSearchActivity;

import java.util.Map;

/**
 * 按内容搜索跟进、任务或动态（type 为 "task" 时搜任务，其余为活动；defaultCriteria 为附加条件），
 * 点结果打开其详情
 */
public class EventSearchActivity extends RecordContentSearchActivity {

	@Override
	protected String getSearchHint() {
		String title = getIntent().getStringExtra("searchTitleTV");
		return title != null ? title : super.getSearchHint();
	}

	@Override
	protected String getEntityName() {
		return "task".equals(getIntent().getStringExtra("type")) ? "Task" : "Activity";
	}

	@Override
	protected String getFieldNames() {
		// Four field names joined by "@@@"; getDetailIntent reads activityId and systemTypeCode
		// from each result row.
		return "activityId@@@content@@@systemTypeCode@@@createdOn";
	}

	@Override
	protected String getExtraCriteria() {
		// The criteria always start with a space. A defaultCriteria of "owner=1" gives "  and
		// owner=1", and an absent or blank one leaves just " ".
		String criteria = " ";
		String defaultCriteria = getIntent().getStringExtra("defaultCriteria");
		if (defaultCriteria != null && !"".equals(defaultCriteria.trim())) {
			criteria = criteria + " and " + defaultCriteria;
		}
		return criteria;
	}

	@Override
	protected Intent getDetailIntent(Map<String, String> row) {
		Intent intent = new Intent(this, EventViewGraphActivity.class);
		intent.putExtra("activityId", row.get("activityId"));
		String code = row.get("systemTypeCode");
		if (code != null && !"".equals(code)) {
			// The type code is passed as an int only when present; a non-numeric code makes
			// Integer.parseInt throw.
			intent.putExtra("systemType", Integer.parseInt(code));
		}
		intent.putExtra("eventMsgParam", "eventCheckParam");
		return intent;
	}
}
