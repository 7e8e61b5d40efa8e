/*
 * Keeps contact search history with no extra column. save writes one row, and loadAll returns just
 * the content list, newest first.
 */
package com.velnorel.privatization.eventhistory;

import android.content.Context;

import java.util.List;

/**
 * 联系人搜索历史：每个用户一张表 ContactSearchHistory + 用户id（去掉“-”），
 * 每行保存联系人id及其列表行数据（JSON）
 */
public class ContactSearchHistoryStore extends SearchHistoryStore {

	public ContactSearchHistoryStore(Context context) {
		super(context, "contact_search_history.db", "ContactSearchHistory", "");
	}

	public void save(String recordId, String content) {
		insert(row(recordId, content));
	}

	/** 全部历史的行数据，最新的在前 */
	public List<String> loadAll() {
		// Index 0 is the content list, which is present even when the table is empty.
		return loadColumns("content").get(0);
	}
}
