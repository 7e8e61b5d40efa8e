/*
 * Builds a chooser in code: a user list, related-entity checkboxes, a send-message box and a
 * confirm button. onCreate starts two requests together, one loading up to 100 users sorted by
 * name and one loading the related entities for the "entityName" extra. Confirm reads whatever is
 * checked at that moment and returns it with RESULT_OK. The users field and relationBoxes are the
 * state shared between the two loaders and the confirm handler.
 */
package com.velnorel.privatization.activity.crm.account;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.model.DynamicListViewJsonEntity;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 分配/共享时选择同事：列出公司的用户（分配isAssignRelated时选一位，共享时可选多位）、记录所属实体entityName的
 * 相关实体（其相关记录一并分配或共享）和是否发送消息，确定后把用户id（ids，逗号分隔）、hasSendMessage及
 * relationAssignEntities/relationShareEntities（相关实体名，逗号分隔）返回给调用者
 */
public class AssignAndShareInitDataActivity extends BaseActivity {

	/**
	 * The user response replaces this list, and confirm maps checked positions to userId through
	 * it, so it must stay in adapter order.
	 */
	private List<Map<String, String>> users = new ArrayList<Map<String, String>>();
	/**
	 * The relation response fills this list; each box's tag holds the entity name returned on
	 * confirm.
	 */
	private List<CheckBox> relationBoxes = new ArrayList<CheckBox>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final boolean isAssign = getIntent().getBooleanExtra("isAssignRelated", false);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		final ListView listView = new ListView(this);
		// Assignment uses single choice and sharing uses multiple choice; getCheckedItemPositions
		// serves both modes.
		listView.setChoiceMode(isAssign ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
		root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		final LinearLayout relationsLayout = new LinearLayout(this);
		relationsLayout.setOrientation(LinearLayout.VERTICAL);
		root.addView(relationsLayout);
		final CheckBox sendMessageBox = new CheckBox(this);
		sendMessageBox.setText(LocaleStrings.getString("sendMessage"));
		root.addView(sendMessageBox);
		Button sureBtn = new Button(this);
		sureBtn.setText(LocaleStrings.getString("btnConfirm"));
		root.addView(sureBtn);
		setContentView(root);
		sureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StringBuilder ids = new StringBuilder();
				SparseBooleanArray checked = listView.getCheckedItemPositions();
				// The loop is bounded by users, so confirming before the users have loaded returns
				// an empty ids string.
				for (int i = 0; i < users.size(); i++) {
					if (checked != null && checked.get(i)) {
						// For example, if positions 0 and 2 are checked with userIds 7 and 9, ids
						// becomes "7,9", with commas only between ids.
						ids.append(ids.length() > 0 ? "," : "").append(users.get(i).get("userId"));
					}
				}
				StringBuilder relations = new StringBuilder();
				for (CheckBox box : relationBoxes) {
					if (box.isChecked()) {
						// The tags are entity names, so two checked boxes tagged A and B give
						// "A,B".
						relations.append(relations.length() > 0 ? "," : "").append(box.getTag());
					}
				}
				Intent data = new Intent();
				data.putExtra("ids", ids.toString());
				data.putExtra("hasSendMessage", sendMessageBox.isChecked());
				// The relation names go into only the extra that matches the mode, and the other
				// extra is an empty string, never null.
				data.putExtra("relationShareEntities", isAssign ? "" : relations.toString());
				data.putExtra("relationAssignEntities", isAssign ? relations.toString() : "");
				setResult(RESULT_OK, data);
				finish();
			}
		});
		RequestParams params = new RequestParams();
		params.put("entityName", "SystemUser");
		params.put("fieldNames", "userId@@@userName");
		// (1=1) matches every user, so the cap of 100 by name is the only limit.
		params.put("criteria", "(1=1) order by userName asc");
		params.put("firstResult", "0");
		params.put("maxResults", "100");
		HttpUtils.post("mobileApp/queryListView", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String content) {
				if (JsonUtils.isError(content)) {
					ToastUtils.showToast(AssignAndShareInitDataActivity.this, JsonUtils.getErrorMessage(content));
					return;
				}
				DynamicListViewJsonEntity entity = JsonUtils.parseDynamicList(content);
				// users is replaced as a whole, and names is built in the same order so list
				// positions line up with it.
				users = entity.getData();
				List<String> names = new ArrayList<String>();
				for (Map<String, String> user : users) {
					names.add(user.get("userName"));
				}
				// The row layout matches the choice mode so that the check marks appear.
				listView.setAdapter(new ArrayAdapter<String>(AssignAndShareInitDataActivity.this,
						isAssign ? android.R.layout.simple_list_item_single_choice
								: android.R.layout.simple_list_item_multiple_choice, names));
			}
		});
		RequestParams relationParams = new RequestParams();
		relationParams.put("entityName", getIntent().getStringExtra("entityName"));
		HttpUtils.post("mobileApp/getAssignShareRelations", relationParams, new JsonResponseHandler() {
			@Override
			public void onSuccess(String content) {
				if (JsonUtils.isError(content)) {
					ToastUtils.showToast(AssignAndShareInitDataActivity.this, JsonUtils.getErrorMessage(content));
					return;
				}
				// "relationEntities" is read as a JSON string holding an array of objects;
				// entityLabel is shown and entityName is kept in the tag.
				List<Map<String, String>> relations = JsonUtils.fromJson(JsonUtils.getString(content, "relationEntities"),
						new TypeToken<List<Map<String, String>>>() {
						});
				for (Map<String, String> relation : relations) {
					CheckBox box = new CheckBox(AssignAndShareInitDataActivity.this);
					box.setText(relation.get("entityLabel"));
					box.setTag(relation.get("entityName"));
					// Boxes are only appended and never cleared, so each response adds its
					// entities to those already shown.
					relationsLayout.addView(box);
					relationBoxes.add(box);
				}
			}
		});
	}
}
