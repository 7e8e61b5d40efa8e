/*
 * Shows the options of a vote and collects the user's choice. As the list's item-click listener it
 * toggles option ids in selectedIds, and as the vote button's click listener it posts those ids to
 * mobileFresh/vote. The button's tag must hold the report's activityId. After a successful vote,
 * hasVoted stops further selection, rows show vote counts once redrawn, and the callback is told.
 */
package com.velnorel.privatization.adapter.crm.fresh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.model.crm.fresh.FreshVoteOptionEntity;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 投票选项列表：点选项选中/取消（单选，或多选至多 limit 项），点投票按钮（tag 为报告的 activityId）提交
 */
public class FreshVoteListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	/** 投票成功后的回调，参数为报告的 activityId */
	public interface FreshVoteCallback {
		/**
		 * By default a successful vote is reported as an update, so an implementer can override
		 * just onVoteUpdated.
		 */
		default void onVoteSuccess(String activityId) {
			onVoteUpdated(activityId);
		}

		default void onVoteUpdated(String activityId) {
		}
	}

	private Context context;
	private List<FreshVoteOptionEntity> options;
	// "0" 单选，"1" 多选
	private String voteType;
	private int limit;
	private boolean hasVoted;
	private FreshVoteCallback callback;
	/**
	 * Option ids in the order they were picked; this order is kept in the voteOptionIds sent to
	 * the server.
	 */
	private final List<String> selectedIds = new ArrayList<String>();

	public FreshVoteListAdapter(Context context, List<FreshVoteOptionEntity> options, String voteType, int limit,
			boolean hasVoted, FreshVoteCallback callback) {
		this.context = context;
		this.options = options == null ? new ArrayList<FreshVoteOptionEntity>() : options;
		this.voteType = voteType;
		this.limit = limit;
		this.hasVoted = hasVoted;
		this.callback = callback;
	}

	@Override
	public int getCount() {
		return options.size();
	}

	@Override
	public Object getItem(int position) {
		return options.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice,
					parent, false);
		}
		FreshVoteOptionEntity option = options.get(position);
		CheckedTextView text = (CheckedTextView) convertView;
		// Counts are appended only when hasVoted, for example "Yes  (3)".
		text.setText(option.getContent() + (hasVoted ? "  (" + option.getCount() + ")" : ""));
		text.setChecked(selectedIds.contains(option.getId()));
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (hasVoted) {
			return;
		}
		String optionId = options.get(position).getId();
		// Tapping a selected option deselects it in either mode, even at the limit.
		if (selectedIds.contains(optionId)) {
			selectedIds.remove(optionId);
		} else if ("1".equals(voteType)) {
			// With limit 2 and two options chosen, a third tap shows a toast and changes nothing;
			// a limit of 0 blocks every pick.
			if (selectedIds.size() >= limit) {
				ToastUtils.showToast(context, LocaleStrings.get("exceedTheMultiSelectionLimit"));
				return;
			}
			selectedIds.add(optionId);
		} else {
			// Any voteType other than "1" acts as single choice: the earlier pick is dropped, so
			// at most one id is held.
			selectedIds.clear();
			selectedIds.add(optionId);
		}
		notifyDataSetChanged();
	}

	/** 投票按钮 */
	@Override
	public void onClick(View v) {
		if (selectedIds.isEmpty()) {
			ToastUtils.showToast(context, LocaleStrings.get("pleaseSelectVoteOption"));
			return;
		}
		final String activityId = (String) v.getTag();
		StringBuilder ids = new StringBuilder();
		for (String optionId : selectedIds) {
			// Joins the ids with commas and no trailing comma; for example, ids a and b give
			// "a,b".
			ids.append(ids.length() == 0 ? "" : ",").append(optionId);
		}
		RequestParams params = new RequestParams();
		params.put("activityId", activityId);
		params.put("voteOptionIds", ids.toString());
		HttpUtils.post("mobileFresh/vote", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String content) {
				if (JsonUtils.isError(content)) {
					ToastUtils.showToast(context, JsonUtils.getErrorMessage(content, ""));
				} else {
					hasVoted = true;
					callback.onVoteSuccess(activityId);
				}
			}
		});
	}
}
