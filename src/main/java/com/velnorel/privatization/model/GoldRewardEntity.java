/*
 * Holds the rewards for one activity or report: the reward records, a user-id-to-avatar map, the
 * current user's gold value, pool remainder and pool id, and whether rewards are uncapped.
 */
package com.velnorel.privatization.model;

import java.util.List;
import java.util.Map;

/**
 * mobileApp/getGoldRewardList 的返回：一条活动或报告收到的金币打赏及当前用户的金币情况
 */
public class GoldRewardEntity {

	/**
	 * No field has a setter, so callers can only read this object.
	 */
	private String activityId;
	private String owningUser;
	// 打赏记录
	private List<Map<String, String>> goldRewardList;
	// 用户 id -> 头像
	private Map<String, String> userHeadImgs;
	private int userGoldValue;
	private int userGoldPoolLeft;
	private String userGoldPoolId;
	// 打赏不设上限
	private boolean NOT_MAX;

	public String getActivityId() {
		return activityId;
	}

	public String getOwningUser() {
		return owningUser;
	}

	public List<Map<String, String>> getGoldRewardList() {
		return goldRewardList;
	}

	public Map<String, String> getUserHeadImgs() {
		return userHeadImgs;
	}

	public int getUserGoldValue() {
		return userGoldValue;
	}

	public int getUserGoldPoolLeft() {
		return userGoldPoolLeft;
	}

	public String getUserGoldPoolId() {
		return userGoldPoolId;
	}

	public boolean isNOT_MAX() {
		return NOT_MAX;
	}
}
