/*
 * One step of a record's business flow: history and step ids, step name, entity name and label,
 * mobile layout, and two int codes, actionType and state. All are read through getters only, with
 * no setters.
 */
package com.velnorel.privatization.model.crm;

/**
 * 记录所在业务流程的一个步骤
 */
public class WorkFlowBean {

	private String workFlowHistoryId;
	private String flowStepId;
	private String stepName;
	private String entityName;
	private String entityLabel;
	private String mobileLayout;
	private int actionType;
	private int state;

	public String getWorkFlowHistoryId() {
		return workFlowHistoryId;
	}

	public String getFlowStepId() {
		return flowStepId;
	}

	public String getStepName() {
		return stepName;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getEntityLabel() {
		return entityLabel;
	}

	public String getMobileLayout() {
		return mobileLayout;
	}

	public int getActionType() {
		return actionType;
	}

	public int getState() {
		return state;
	}
}
