/*
 * Shows the detail rows that belong to one master record and opens GenericDetailEditListActivity
 * to edit them. onCreate starts an asynchronous privilege request, then loads rows filtered by the
 * master id. For example, masterIdValue "A1" gives the filter $masterDetailId$='A1'. The privilege
 * flags stay false until the response arrives, so an early tap on add shows the no-privilege
 * toast. When the editor returns 3104, the rows are reloaded and updated is set. Leaving the
 * screen returns 3103 with the current rows, the master id and that flag.
 */
package com.velnorel.privatization.activity.customizable;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.activity.CustomizableListActivity;
import com.velnorel.privatization.adapter.ItemClickListener;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.JsonResponseHandler;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenericDetailListActivity extends CustomizableListActivity {

	private String masterIdValue;
	
	/**
	 * Becomes true only after the editor reports a successful save. It is returned to the caller
	 * as "isUpdate".
	 */
	private boolean updated;
	
	private boolean canCreate;
    private boolean canCreateExtra;
    private boolean canWrite;
    private boolean canDelete;
    private boolean canAssign;
    private boolean canShare;
   
    public static final int REQUEST_CODE = 9999;
    /**
     * Filled from the privilege response and passed to the editor, which reads "deletePrivileges"
     * before it allows a row to be removed.
     */
    private HashMap<String,Boolean> privilegesMap = new HashMap<>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String entityName = getIntent().getStringExtra("entityName");
		masterIdValue = getIntent().getStringExtra("masterIdValue");

		loadPrivileges();
		bindRemoveAction();
		
		String filters = String.format("$masterDetailId$='%s'", getMasterIdValue());
		loadData(entityName, null, filters, null, null);
		
		bindBackListener();
		bindAddButton();
    }

	private void bindBackListener() {
		setBackClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finishWithResult();
			}
		});
	}
	
	/**
	 * Shared by the back button and the hardware back key, so both paths return the same result
	 * data.
	 */
	private void finishWithResult() {
		Intent intent = new Intent();
		intent.putExtra("dataList", (Serializable)getDataList());
		intent.putExtra("masterIdValue", getMasterIdValue());
		intent.putExtra("isUpdate", updated);
		setResult(3103, intent);
		finish();
		ActivityTransition.applyExitTransition(GenericDetailListActivity.this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finishWithResult();
			handled = true;
		}
		return handled;
	}

	private void bindAddButton() {
		setOnAddClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Adding is gated on the write privilege rather than the create privilege. The
				// editor receives the current rows, master identity and privilege map.
				if(!canWrite){
					ToastUtils.showToast(GenericDetailListActivity.this,LocaleStrings.get("noPrivilegeOperation"));
				} else {
					Intent intent = new Intent(GenericDetailListActivity.this,
							GenericDetailEditListActivity.class);
					intent.putExtra("entityName", getEntityName());
					intent.putExtra("masterEntityName", getMasterEntityName());
					intent.putExtra("masterIdName", getMasterIdName());
					intent.putExtra("masterIdValue", getMasterIdValue());
					intent.putExtra("pageStatus", "EDITPAGE");
					intent.putExtra("dataList", (Serializable)getDataList());
					intent.putExtra("privilegesMap", privilegesMap);
					startActivityForResult(intent, REQUEST_CODE);
				}
			}
		});
	}
	
	/**
	 * Removes the first row whose id matches the clicked row's id, ignoring case. This only
	 * changes the local list and makes no server call, and setData then redraws it.
	 */
	private void bindRemoveAction() {
		setItemRemoveListener(new ItemClickListener() {
			@Override
			public void onClick(View v, final Map<String, String> map) {
				List<Map<String, String>> dataList = getDataList();
				int index = 0;
				for (Map<String, String> curMap : dataList) {
					if (curMap.get(getIdFieldName()).equalsIgnoreCase(map.get(getIdFieldName()))) {
						dataList.remove(index);
						break;
					}
					index += 1;
				}
				setData(dataList);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other result codes, including the editor's back button, which returns no result, leave
		// the list as it is.
		if (resultCode == 3104) {
			String filters = String.format("$masterDetailId$='%s'", getMasterIdValue());
			loadData(getEntityName(), null, filters, null, null);
			updated = true;
		}
		
	}

	private void loadPrivileges(){
		RequestParams requestParams = new RequestParams();
		requestParams.put("entityName",getMasterEntityName());
		requestParams.put("objectId", getMasterIdValue());
		HttpUtils.post("mobileApp/checkGenericEntityPrivilegeOn", requestParams, new JsonResponseHandler() {
			@Override
			public void onSuccess(String content) {
				LogUtils.debug("AsyncHttpClient", content);
				if (!JsonUtils.isResponseOk(content)) {
					String errorMsg = JsonUtils.getErrorMessageOr(content, "");
					ToastUtils.showToast(GenericDetailListActivity.this, errorMsg);
				} else if (JsonUtils.hasError(content)) {
					ToastUtils.showToast(GenericDetailListActivity.this, JsonUtils.getErrorMessage(content));
				} else {
					Map<Integer,Boolean> dataMap = JsonUtils.parseWithType(content, new TypeToken<Map<Integer, Boolean>>() {});
					// For example, a key of 23 gives 23 % 10 = 3 and sets the write privilege.
					// Keys whose last digit is 0, 7, 8 or 9 are ignored. If two keys share a last
					// digit, the one iterated later overwrites the earlier.
					for(Integer key:dataMap.keySet()){
						// The key's last digit selects the privilege. Codes 1 and 2 are stored
						// under separate entries.
						switch (key%10){
							case 1:{
								canCreate = dataMap.get(key);
								privilegesMap.put("createPrivileges",canCreate);
								break;
							}
							case 2:{
								canCreateExtra = dataMap.get(key);
								privilegesMap.put("createExtraPrivileges",canCreateExtra);
								break;
							}
							case 3:{
								canWrite = dataMap.get(key);
								privilegesMap.put("writePrivileges",canWrite);
								break;
							}
							case 4:{
								canDelete = dataMap.get(key);
								privilegesMap.put("deletePrivileges",canDelete);
								break;
							}
							case 5:{
								canAssign = dataMap.get(key);
								privilegesMap.put("assignPrivileges",canAssign);
								break;
							}
							case 6:{
								canShare = dataMap.get(key);
								privilegesMap.put("sharePrivileges",canShare);
								break;
							}
						}
					}
				}
			}
		});
	}
}
