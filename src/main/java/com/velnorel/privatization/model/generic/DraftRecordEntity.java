package com.velnorel.privatization.model.generic;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A draft kept on the server (mobileDraft/setDraft42, draft/draftList): the entity it belongs to,
 * the main form values and the detail rows.
 */
public class DraftRecordEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String draftId;
	private String entityName;
	private String entityLabel;
	private String recordName;
	private String modifiedOn;
	private DraftRecordData mainData;
	private List<Map<String, String>> detailData;

	public String getDraftId() {
		return draftId;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getEntityLabel() {
		return entityLabel;
	}

	public String getRecordName() {
		return recordName;
	}

	public String getModifiedOn() {
		return modifiedOn;
	}

	public DraftRecordData getMainData() {
		return mainData;
	}

	public List<Map<String, String>> getDetailData() {
		return detailData;
	}
}
