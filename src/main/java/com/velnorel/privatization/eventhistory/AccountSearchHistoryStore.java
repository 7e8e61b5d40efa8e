/*
 * Keeps account search history in the shared per-user table layout, with an added contacts column.
 * save writes one row, and loadAll reads content, contacts and recordId as three lists in that
 * index order, newest first.
 */
package com.velnorel.privatization.eventhistory;

import android.content.ContentValues;
import android.content.Context;

import java.util.List;

/**
 * 客户搜索历史：每个用户一张表 AccountSearchHistory + 用户id（去掉“-”），
 * 每行保存客户id、客户列表行数据（JSON）及其联系人列表（JSON）
 */
public class AccountSearchHistoryStore extends SearchHistoryStore {

	public AccountSearchHistoryStore(Context context) {
		super(context, "account_search_history.db", "AccountSearchHistory", ", contacts text");
	}

	public void save(String recordId, String content, String contacts) {
		ContentValues values = row(recordId, content);
		values.put("contacts", contacts);
		insert(values);
	}

	/**
	 * 全部历史，最新的在前：三个同序的列表——客户行数据、联系人列表、客户id
	 */
	public List<List<String>> loadAll() {
		return loadColumns("content", "contacts", "recordId");
	}
}
