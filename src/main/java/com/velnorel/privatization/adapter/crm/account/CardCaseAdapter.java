/*
 * Shows contact cards as a paged list built on DynamicListViewAdapter. At construction the first
 * page is copied into a new entity. load then appends further pages, and refresh clears the data
 * and loads a new first page.
 */
package com.velnorel.privatization.adapter.crm.account;

import android.content.Context;

import com.velnorel.privatization.R;
import com.velnorel.privatization.adapter.DynamicListViewAdapter;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;

import java.util.List;
import java.util.Map;

/**
 * 名片夹列表：每行一个带名片的联系人（姓名、客户、职务、手机）
 */
public class CardCaseAdapter extends DynamicListViewAdapter {

	public CardCaseAdapter(Context context, List<Map<String, String>> cards) {
		super(context, entityOf(cards), "card_case_item_", R.layout.card_case_list_item, null, null);
	}

	private static DynamicListViewJsonEntity entityOf(List<Map<String, String>> cards) {
		DynamicListViewJsonEntity entity = new DynamicListViewJsonEntity();
		if (cards != null) {
			entity.getData().addAll(cards);
		}
		return entity;
	}

	/** 追加下一页 */
	public void load(List<Map<String, String>> more) {
		// A null page adds nothing but still redraws the list.
		if (more != null) {
			getData().addAll(more);
		}
		notifyDataSetChanged();
	}

	/** 用新的第一页替换 */
	public void refresh(List<Map<String, String>> cards) {
		getData().clear();
		load(cards);
	}
}
