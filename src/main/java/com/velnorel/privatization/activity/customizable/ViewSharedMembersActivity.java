/*
 * Lists the users a record is shared with and lets the user pick some of them and revoke their
 * sharing. loadSharedMembers fetches the list for entityId and turns each returned map into a
 * ContactBean; on the first load, showMembers builds the adapter. Each row's selection state lives
 * in the adapter's static selectionMap, keyed by list position. selectedMembers and
 * selectedUserIds mirror the checked rows, and row clicks, the select-all toggle and reloads all
 * update these together. Submit asks for confirmation, then revokeShare posts the comma-joined ids
 * and reloads with share true, which clears every selection and gives the new data to the existing
 * adapter.
 */
package com.velnorel.privatization.activity.customizable;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.model.crm.account.ContactBean;
import com.velnorel.privatization.utils.DialogUtils2;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.ImageLoader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.JsonResponseHandler;
import com.velnorel.privatization.widget.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewSharedMembersActivity extends BaseActivity {

	private ListView listView;
	private TextView emptyView;
	private TextView titleView,submitButton;
	private ImageView returnButton;
	private SharedMemberAdapter adapter;
	/**
	 * Rebuilt from the server response on every load.
	 */
	private List<ContactBean> shareMembers;
	private String entityId;
	private TextView reminderTitle,selectAllButton;
	private RelativeLayout reminderLayout;
	private List<Map<String, String>> sharedMemberMaps;
	/**
	 * User ids of the checked rows, kept parallel to selectedMembers; revokeShare joins them for
	 * the request.
	 */
	private ArrayList<String>  selectedUserIds;
	private List<ContactBean> selectedMembers = new ArrayList<ContactBean>();
	private ImageView checkAllButton;
	/**
	 * State of the select-all toggle; clearActivityRef checks it to choose between selecting and
	 * deselecting, then flips it.
	 */
	private boolean allSelected = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_share_member_activity);
		listView = (ListView) findViewById(R.id.view_share_member_activity_listview);
		titleView = (TextView) findViewById(R.id.view_share_member_activity_topbar_title);	
		emptyView = (TextView) findViewById(R.id.emptyText);
		submitButton = (TextView) findViewById(R.id.view_share_member_activity_submit_btn);
		returnButton = (ImageView) findViewById(R.id.view_share_member_activity_btn_return);
		checkAllButton = (ImageView) findViewById(R.id.view_share_member_activity_check_all);
		reminderTitle = (TextView) findViewById(R.id.view_share_member_activity_reminder_title);
		selectAllButton = (TextView) findViewById(R.id.view_share_member_activity_select_all);
		reminderLayout=(RelativeLayout) findViewById(R.id.view_share_member_activity_reminder);
		emptyView.setText(LocaleStrings.get("temporarilyNoData"));
		entityId = getIntent().getStringExtra("entityId");
		loadSharedMembers(false);
		// The return button uses this activity's own onClick, which finishes the screen.
		returnButton.setOnClickListener(this);
		selectedUserIds = new ArrayList<String>();
		submitButton.setText(LocaleStrings.get("btnShareBack"));
		titleView.setText(LocaleStrings.get("sharedMember"));
		reminderTitle.setText(LocaleStrings.get("clickSelectCancelShareUser"));
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The confirmation dialog opens only when at least one user is checked, which is
				// the precondition for revokeShare's string trimming.
				if(selectedUserIds.size()>0){
					View.OnClickListener onClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The clicked view's tag is read as a Boolean and sent to the server
							// as relationBack.
							boolean relationBack = (Boolean) view.getTag();
							revokeShare(relationBack);
						}
					};	
					Dialog dialog = DialogUtils2.createConfirmDialog(ViewSharedMembersActivity.this, LocaleStrings.get("sharePermissionRecycling"), LocaleStrings.get("recyclingAssociatedRecords"), null, onClickListener);
					dialog.show();
				}else{
					ToastUtils.showToast(ViewSharedMembersActivity.this,LocaleStrings.get("pleaseChooseToCancelSharingUsersFirst"));
				}
			}
		});
		// The check icon and the select-all text both run the same toggle.
		checkAllButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				clearActivityRef();
				
			}
		});
		selectAllButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {	
				clearActivityRef();
			}			
		});
	}
	
	/**
	 * Toggles every row. Selecting adds only rows not already checked, and deselecting removes
	 * only checked rows, so neither list gets duplicates. For example, with 3 rows, row 1 checked
	 * and allSelected false, rows 0 and 2 are added and both lists end up with 3 entries. The
	 * adapter must already exist, meaning a first load has shown the members.
	 */
	private void clearActivityRef() { 
		int count = adapter.getCount();
		if(!allSelected){
			for (int i = 0; i < count; i++) {
				if(!SharedMemberAdapter.selectionMap.get(i)){
					SharedMemberAdapter.selectionMap.put(i,true);
					ContactBean curMember = (ContactBean) adapter.getItem(i);
					selectedMembers.add(curMember);
					selectedUserIds.add(curMember.getUserId());
				}
			}	
			// After selecting all, the icon shows the checked image.
			checkAllButton.setImageResource(R.drawable.rong_item_check_select);
			allSelected =true;
		}else{
			for (int i = 0; i < count; i++) {
				if(SharedMemberAdapter.selectionMap.get(i)){
					SharedMemberAdapter.selectionMap.put(i,false);
					ContactBean curMember = (ContactBean) adapter.getItem(i);
					selectedMembers.remove(curMember);
					selectedUserIds.remove(curMember.getUserId());
				}
			}	
			// After deselecting all, the icon shows the other checked image.
			checkAllButton.setImageResource(R.drawable.rong_item_check_selected);
			allSelected = false;
		}
		adapter.notifyDataSetChanged();  
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		finish();
	}
	
	/**
	 * Pass false on the first load to build the adapter; pass true after a revoke to reuse the
	 * existing adapter and reset the selection.
	 */
	private void loadSharedMembers(final boolean share) {
		RequestParams params = new RequestParams();
		params.put("recordId", entityId);
		HttpUtils.post("mobileShare/findShare", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String rspData) {
				LogUtils.debug("AsyncHttpClient", rspData);
				if(JsonUtils.isError(rspData)){
					ToastUtils.showToast(ViewSharedMembersActivity.this, JsonUtils.getError(rspData, ""));
				}else if(JsonUtils.isSuccess(rspData,"success")){ 
					// Each item is a string map whose head, userName and userId values fill the
					// avatar, display name and id.
					sharedMemberMaps= JsonUtils.parseList(JsonUtils.getData(rspData, "success"), new TypeToken<List<Map<String, String>>>(){});	
					shareMembers = new ArrayList<ContactBean>();
					for(Map<String, String> sharedMemberMap:sharedMemberMaps){
						ContactBean contactBean = new ContactBean();
						contactBean.setHeadImg(sharedMemberMap.get("head"));
						contactBean.setDisplayName(sharedMemberMap.get("userName"));
						contactBean.setUserId(sharedMemberMap.get("userId"));
						shareMembers.add(contactBean);
					}	
					if(shareMembers.size()>0){
						LogUtils.info("list", ""+shareMembers.toString());
						reminderLayout.setVisibility(View.VISIBLE);
						if(!share){
							showMembers(shareMembers);
						}else{
							// Setting allSelected to true forces the toggle down its deselect
							// branch. That clears every checked position of the current rows and
							// empties both lists before the new data is handed to the adapter.
							allSelected = true;
							clearActivityRef();
							adapter.setMembers(shareMembers);
						}
					}else{
						reminderLayout.setVisibility(View.GONE);
						if(share){					
							allSelected = true;
							clearActivityRef();
							adapter.setMembers(shareMembers);
						}						
						// With no members, the list shows the "no data" text view.
						listView.setEmptyView(emptyView);
					}
				}
			}
		});
	}
	
	private void revokeShare(boolean relationBack){
		String user_ids="";
		// Joins the ids with a trailing comma, then drops the last character: ["a","b"] becomes
		// "a,b," and then "a,b". An empty list would make substring throw, which the size check
		// before the dialog prevents.
		for (String temp : selectedUserIds) {
			user_ids+=temp+",";
		}	
		user_ids=user_ids.substring(0, user_ids.length()-1);	
		RequestParams params = new RequestParams();
		params.put("userIds", user_ids);
		params.put("entityId", entityId);
		params.put("relationBack", relationBack);	
		HttpUtils.post("mobileShare/revokeShare", params, new JsonResponseHandler() {
			@Override
			public void onSuccess(String rspData) {
				LogUtils.debug("AsyncHttpClient", rspData);
				if(JsonUtils.isError(rspData)){
					ToastUtils.showToast(ViewSharedMembersActivity.this, JsonUtils.getError(rspData, ""));
				}else if(JsonUtils.isSuccess(rspData,"success")){
					// On success the server's data is shown as the toast text, and the list is
					// reloaded in revoke mode.
					ToastUtils.showToast(ViewSharedMembersActivity.this, JsonUtils.getData(rspData, "success"));
					loadSharedMembers(true);					
				}
			}
		});
	}
	
	/**
	 * isSelected is the row's current state, and the method flips it. A checked row becomes
	 * unchecked and its member and id are removed; an unchecked row is added to both lists.
	 */
	private void setMemberSelected(boolean isSelected, ContactBean member, int index) {	
		if (isSelected) {
			SharedMemberAdapter.selectionMap.put(index,false);
			selectedMembers.remove(member);
			selectedUserIds.remove(member.getUserId());		
		} else {
			SharedMemberAdapter.selectionMap.put(index,true);
			selectedMembers.add(member);
			selectedUserIds.add(member.getUserId());
		}
	}

	private void showMembers(final List<ContactBean> list) {	
		adapter = new SharedMemberAdapter(this, list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, int position,long id) { 
				ContactBean member = (ContactBean) adapter.getItem(position);
				// Reads the row's current state before flipping it; rows are looked up by
				// position.
				boolean selected = SharedMemberAdapter.selectionMap.get(position);
				setMemberSelected(selected, member, position);
				adapter.notifyDataSetChanged();
			}
		});
		
	}

	private static class SharedMemberAdapter extends BaseAdapter {

		/**
		 * Static, so each new adapter replaces this map for every instance. Its keys are row
		 * positions from 0 to count − 1, and a missing key would fail when unboxed.
		 */
		public static Map<Integer,Boolean> selectionMap;
		private Context context;
		private List<ContactBean> members = new ArrayList<ContactBean>();
		public SharedMemberAdapter(Context context, List<ContactBean> members) {
			this.context = context;
			this.members = members;
			// Each row starts unchecked unless its member's selected value equals 1.
			selectionMap = new HashMap<Integer,Boolean>();
			for (int i = 0; i <members.size(); i++) {
				selectionMap.put(i,false);
				ContactBean member = members.get(i);
				if(member.getSelected()==1){
					selectionMap.put(i,true);
				}
				
			}
		}
		@Override
		public int getCount() {
			return members.size();
		}
		@Override
		public Object getItem(int position) {
			return members.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Swaps in the new list without rebuilding selectionMap, so the positions already in the
		 * map are kept.
		 */
		public void setMembers(List<ContactBean> members) {
			this.members = members;
			notifyDataSetChanged();
		}
		
		class ViewHolder {
			TextView nameView;
			ImageView checkView;
			RoundedImageView avatarView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// New row views are inflated once and tagged with their holder; recycled views reuse
			// the holder's looked-up children.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				// 从item布局文件中实例化view
				convertView = LayoutInflater.from(context).inflate(R.layout.select_tag_activity_all_tags_listview_item, null);
				viewHolder.nameView = (TextView) convertView.findViewById(R.id.select_tag_activity_all_tags_listview_item_tag_name);
				viewHolder.checkView = (ImageView) convertView.findViewById(R.id.select_tag_activity_all_tags_listview_item_img);
				viewHolder.avatarView = (RoundedImageView) convertView.findViewById(R.id.view_share_member_activity_head_img);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// 获取当前的ContactBean对象数据
			ContactBean areaInfo = members.get(position);
			// 讲当前数据展示到view中
			viewHolder.nameView.setText(areaInfo.getDisplayName());
			// Checked rows show the check image, and unchecked rows clear it by setting resource
			// 0.
			if (selectionMap.get(position)) {
				viewHolder.checkView.setImageResource(R.drawable.rong_item_check_select);
			} else {
				viewHolder.checkView.setImageResource(0);
			}
			loadAvatar(areaInfo.getHeadImg(), viewHolder.avatarView);
			return convertView;
		}
		
		private void loadAvatar(String headImgUrl, ImageView imageView) {
			imageView.setVisibility(View.VISIBLE);
			// A non-empty URL is loaded with the default avatar used as the placeholder and on
			// error; a null or empty URL shows the default avatar directly.
			if (null != headImgUrl && !"".equals(headImgUrl)) {
				ImageLoader.display(context, imageView, headImgUrl, R.drawable.default_avatar, R.drawable.default_avatar);
			} else {
				com.d.a.r.a(context).a(R.drawable.default_avatar).a(R.drawable.default_avatar).b(R.drawable.default_avatar).a(imageView);
			}
		}
		
	}
}
