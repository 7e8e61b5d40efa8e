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
 * 联系人搜索历史：每个用户一张表 ContactSearchHistory + 用户id（去掉“-”），
 * 每行保存联系人id及其列表行数据（JSON）
 */
public class ContactSearchHistoryStore extends SQLiteOpenHelper {

	private static final String DB_NAME = "contact_search_history.db";

	private final String table;

	public ContactSearchHistoryStore(Context context) {
		super(context, DB_NAME, null, 1);
		table = "ContactSearchHistory" + WiseApplication.getUserId().replace("-", "");
		getWritableDatabase().execSQL("create table if not exists " + table
				+ " (id integer primary key autoincrement, recordId text, content text)");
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

	/** 已保存时返回该联系人id，否则返回null */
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

	public void save(String recordId, String content) {
		ContentValues values = new ContentValues();
		values.put("recordId", recordId);
		values.put("content", content);
		getWritableDatabase().insert(table, null, values);
	}

	/** 全部历史的行数据，最新的在前 */
	public List<String> loadAll() {
		List<String> results = new ArrayList<String>();
		Cursor cursor = getReadableDatabase().query(table, new String[] { "content" }, null, null, null, null,
				"id desc");
		try {
			while (cursor.moveToNext()) {
				results.add(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		return results;
	}
}
