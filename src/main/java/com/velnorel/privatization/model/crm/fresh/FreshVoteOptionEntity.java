/*
 * Holds one vote option, built in a single constructor call. After that, id and count are fixed,
 * and only the option text can change through setContent.
 */
package com.velnorel.privatization.model.crm.fresh;

/**
 * 投票的一个选项：编号、内容、得票数、投了该项的人
 */
public class FreshVoteOptionEntity {

	private String id;
	private String content;
	/**
	 * A plain int tally of the votes for this option.
	 */
	private int count;
	private String voteUsers;

	public FreshVoteOptionEntity(String id, String content, int count, String voteUsers) {
		this.id = id;
		this.content = content;
		this.count = count;
		this.voteUsers = voteUsers;
	}

	public String getId() {
		return id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getCount() {
		return count;
	}

}
