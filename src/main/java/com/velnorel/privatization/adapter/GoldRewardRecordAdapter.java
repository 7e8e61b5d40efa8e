/*
 * Lists gold rewards as two lines per record map: giver and amount, then creation time.
 */
package com.velnorel.privatization.adapter;

import android.content.Context;

import com.velnorel.privatization.utils.LocaleStrings;

import java.util.List;
import java.util.Map;

/**
 * 金币打赏记录：谁在何时打赏了多少金币
 */
public class GoldRewardRecordAdapter extends TwoLineListAdapter<Map<String, String>> {

	private Map<String, String> userHeadImgs;

	public GoldRewardRecordAdapter(Context context, List<Map<String, String>> records,
			Map<String, String> userHeadImgs) {
		super(context, records);
		this.userHeadImgs = userHeadImgs;
	}

	@Override
	protected String getText1(Map<String, String> record) {
		// For createdBy X and goldValue 5 this reads "X  +5 " followed by the localized "gold"
		// string; a missing key prints as null.
		return record.get("createdBy") + "  +" + record.get("goldValue") + " " + LocaleStrings.get("gold");
	}

	@Override
	protected String getText2(Map<String, String> record) {
		return record.get("createdOn");
	}
}
