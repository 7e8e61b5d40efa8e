/*
 * Shows an account's organization as a tree in a ListView. onCreate reads accountId and calls
 * clearActivityRef, which requests the account map from the server. The response's top object
 * becomes the only root node, and buildChildNodes recursively flattens all descendants into
 * childNodes, recording each node's level and its parent's node id. After building, an empty
 * handler message creates a TreeViewAdapter from both lists and sets it on the list. Clicking a
 * row opens the account home page for that node.
 */
package com.velnorel.privatization.activity.crm.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.adapter.TreeNode;
import com.velnorel.privatization.adapter.TreeViewAdapter;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*******************************************************************************
 * @ClassName AccountOrganizationStructureActivity
 * @Description 机构树试图实现的Activity
 ******************************************************************************/
public class AccountOrganizationStructureActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	// List View
	private ListView treeListView;
	// Tree Adapter
	private TreeViewAdapter treeAdapter;
	// Inflater
	private LayoutInflater inflater;
	// 客户ID
	private String accountId;
	// Root Nodes
	private ArrayList<TreeNode> rootNodes = new ArrayList<TreeNode>();
	// Child Nodes
	private ArrayList<TreeNode> childNodes = new ArrayList<TreeNode>();

	// 节点标识
	private int nodeCounter = 0;

	// Back Handler
	private Handler handler = new Handler() {
		// Rebuilds the adapter from the current rootNodes and childNodes. The message content is
		// ignored.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			treeAdapter = new TreeViewAdapter(rootNodes, childNodes, inflater,
					accountId);
			treeListView.setAdapter(treeAdapter);
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_organization_structure_activity);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		treeListView = (ListView) findViewById(R.id.account_organization_structure_activity_listview);
		// 取出传递来的accountId
		accountId = getIntent().getStringExtra("accountId");
		// Starts the tree request. The adapter is set only after a successful response.
		clearActivityRef();
		treeListView.setOnItemClickListener(this);
	}

	/*******************************************************************************
	 * 请求客户组织结构并建立树形节点
	 ******************************************************************************/
	private void clearActivityRef() {

		RequestParams params = new RequestParams();
		params.put("accountId", accountId);
		
		HttpUtils.request("mobileApp/getAccountMap",
				params, new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						LogUtils.debug("AsyncHttpClient", response);
						// On error a toast is shown and no adapter is set.
						if (JsonUtils.hasError(response)) {
							ToastUtils.showToast(
									AccountOrganizationStructureActivity.this,
									JsonUtils.getErrorMessage(response, ""));
						} else {
							try {
								// 建立树形节点
								JSONObject mapJson = new JSONObject(response);
								// The root takes node id 0 and parent id -1. The recursive call
								// numbers all its descendants before the node is added.
								rootNodes.add(new TreeNode(mapJson
										.getString("id"), mapJson
										.getString("name"), 0, nodeCounter, -1,
										buildChildNodes(
												mapJson.getJSONArray("children"),
												nodeCounter, 1), true));
								// Runs only after the whole tree is built. A missing "id", "name"
								// or "children" key throws JSONException, which is caught below,
								// so no adapter is set.
								handler.sendEmptyMessage(0);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	/*******************************************************************************
	 * 递归建立树形节点
	 ******************************************************************************/
	private boolean buildChildNodes(JSONArray children, int parentId, int level)
			throws JSONException {
		// Node ids follow a preorder numbering. Each node takes the current counter, and the call
		// for its own children then increments it. Root 0 gives its first child 1, that child's
		// first child 2, and so on, and each node's parentId equals its parent's id.
		nodeCounter++;
		int len = children.length();
		for (int i = 0; i < len; i++) {
			JSONObject childObject = children.getJSONObject(i);
			childNodes.add(new TreeNode(childObject.getString("id"),
					childObject.getString("name"), level, nodeCounter,
					parentId, buildChildNodes(
							childObject.getJSONArray("children"), nodeCounter,
							level + 1), true));
		}
		// Tells the caller whether this node has any children.
		return len > 0 ? true : false;
	}

	public void back(View view) {
		finish();
	}

	/**
	 * The adapter maps the clicked position to a TreeNode, and its id and name are passed to the
	 * account home page.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		/*******************************************************************************
		 * 跳转到对应客户首页
		 ******************************************************************************/
		TreeNode node = (TreeNode) treeAdapter.getItem(position);
		Intent intent = new Intent(this, AccountHomePageActivity.class);
		intent.putExtra("accountId", node.getId());
		intent.putExtra("accountName", node.getName());
		startActivity(intent);

	}

}
