/*
 * Stores search history for the signed-in user in SQLite, one table per user named from a prefix
 * plus the user id with dashes removed. The constructor creates that table. Subclasses build rows
 * with row, write them with insert and read them back with loadColumns, while find, remove, count
 * and execute work on the same table.
 */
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
 * 客户、联系人搜索历史共用：每个用户一张表（表名前缀 + 用户id（去掉“-”）），
 * 每行保存记录id、列表行数据（JSON）及各自另加的列
 */
abstract class SearchHistoryStore extends SQLiteOpenHelper {

	final String table;

	/** extraColumns：另加的列定义，以“, ”开头；没有时为空串 */
	SearchHistoryStore(Context context, String dbName, String tablePrefix, String extraColumns) {
		super(context, dbName, null, 1);
		// The user id is read once here, so a store built before the user changes keeps using the
		// earlier user's table.
		table = tablePrefix + WiseApplication.getUserId().replace("-", "");
		// The table is created here rather than in onCreate, because SQLiteOpenHelper calls
		// onCreate only when the database file is first made, so tables for later users would not
		// be created there.
		getWritableDatabase().execSQL("create table if not exists " + table
				+ " (id integer primary key autoincrement, recordId text, content text" + extraColumns + ")");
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

	/** 已保存时返回该记录id，否则返回null */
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

	/** 一行的记录id与行数据，另加的列由调用者放入后 insert */
	ContentValues row(String recordId, String content) {
		ContentValues values = new ContentValues();
		values.put("recordId", recordId);
		values.put("content", content);
		return values;
	}

	void insert(ContentValues values) {
		getWritableDatabase().insert(table, null, values);
	}

	/** 全部历史，最新的在前：每个给定的列一个同序的列表 */
	List<List<String>> loadColumns(String... columns) {
		List<List<String>> results = new ArrayList<List<String>>();
		for (int i = 0; i < columns.length; i++) {
			results.add(new ArrayList<String>());
		}
		// Ordering by the autoincrement id, descending, puts the newest row first; each column's
		// list gets one entry per row, so index i in every list is the same row.
		Cursor cursor = getReadableDatabase().query(table, columns, null, null, null, null, "id desc");
		try {
			while (cursor.moveToNext()) {
				for (int i = 0; i < columns.length; i++) {
					results.get(i).add(cursor.getString(i));
				}
			}
		} finally {
			cursor.close();
		}
		return results;
	}
}
