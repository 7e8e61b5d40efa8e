/*
 * Shows sharing history entries in the two-line list: sharer and recipient on top, share time
 * below.
 */
package com.velnorel.privatization.adapter;

import android.content.Context;

import com.velnorel.privatization.model.workteam.SharingHistory;

import java.util.List;

/**
 * 共享记录列表
 */
public class EventShareAdapter extends TwoLineListAdapter<SharingHistory> {

	public EventShareAdapter(Context context, List<SharingHistory> histories) {
		super(context, histories);
	}

	@Override
	protected String getText1(SharingHistory history) {
		// For sharer X and recipient Y the first line reads "X @Y".
		return history.getSharedBy() + " @" + history.getSharedTo();
	}

	@Override
	protected String getText2(SharingHistory history) {
		return history.getSharedOn();
	}
}
