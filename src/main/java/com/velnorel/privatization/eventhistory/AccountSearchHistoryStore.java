package com.velnorel.privatization.eventhistory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velnorel.privatization.activity.WiseApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 客户搜索历史：每个用户一张表 AccountSearchHistory + 用户id（去掉“-”），
 * 每行保存客户id、客户列表行数据（JSON）及其联系人列表（JSON）
 */
public class AccountSearchHistoryStore extends SQLiteOpenHelper {

	private static final String DB_NAME = "account_search_history.db";

	private final String table;

	public AccountSearchHistoryStore(Context context) {
		super(context, DB_NAME, null, 1);
		table = "AccountSearchHistory" + WiseApplication.getUserId().replace("-", "");
		getWritableDatabase().execSQL("create table if not exists " + table
				+ " (id integer primary key autoincrement, recordId text, content text, contacts text)");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** 执行一条给定的SQL（清空、删除最早一行） */
	public void execute(String sql) {
		getWritableDatabase().execSQL(sql);
	}

	/** 已保存时返回该客户id，否则返回null */
	public String find(String recordId) {
		Cursor cursor = getReadableDatabase().query(table, new String[] { "recordId" }, "recordId = ?",
				new String[] { recordId }, null, null, null);
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	public void remove(String recordId) {
		getWritableDatabase().delete(table, "recordId = ?", new String[] { recordId });
	}

	public int count() {
		Cursor cursor = getReadableDatabase().rawQuery("select count(*) from " + table, null);
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}

	public void save(String recordId, String content, String contacts) {
		ContentValues values = new ContentValues();
		values.put("recordId", recordId);
		values.put("content", content);
		values.put("contacts", contacts);
		getWritableDatabase().insert(table, null, values);
	}

	/**
	 * 全部历史，最新的在前：三个同序的列表——客户行数据、联系人列表、客户id
	 */
	public List<List<String>> loadAll() {
		List<String> contents = new ArrayList<String>();
		List<String> contacts = new ArrayList<String>();
		List<String> ids = new ArrayList<String>();
		Cursor cursor = getReadableDatabase().query(table, new String[] { "content", "contacts", "recordId" }, null,
				null, null, null, "id desc");
		try {
			while (cursor.moveToNext()) {
				contents.add(cursor.getString(0));
				contacts.add(cursor.getString(1));
				ids.add(cursor.getString(2));
			}
		} finally {
			cursor.close();
		}
		List<List<String>> results = new ArrayList<List<String>>();
		results.add(contents);
		results.add(contacts);
		results.add(ids);
		return results;
	}
}
