/*
 * Holds protected registries of layout components and lookup components, each both by key and in
 * order, plus the built layouts and views. When a result with code 2001 arrives, it writes the
 * returned id and display value into the lookup component registered under the returned field
 * name.
 */
package com.velnorel.privatization.activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velnorel.privatization.layout.components.editable.LookupComponent;
import com.velnorel.privatization.layout.components.editable.MobileBaseLayoutComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 可编辑的布局
 * */
public class EditableLayoutActivity extends BaseActivity {

	/**
	 * Single static instances with weight 5 and weight 2, so every view given one of them shares
	 * that same params object.
	 */
	public static final LinearLayout.LayoutParams PARAMS_WEIGHT_5 = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT, 5);

	public static final LinearLayout.LayoutParams PARAMS_WEIGHT_2 = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT, 2);

	/** 用以索引组件 */
	protected Map<String, MobileBaseLayoutComponent> componentMap = new HashMap<String, MobileBaseLayoutComponent>();
	/** 组件（field） */
	protected ArrayList<MobileBaseLayoutComponent> components = new ArrayList<MobileBaseLayoutComponent>();

	/** 用以索引lookup组件 */
	protected Map<String, LookupComponent> lookupComponentMap = new HashMap<String, LookupComponent>();
	/** lookup组件（field） */
	protected ArrayList<LookupComponent> lookupComponents = new ArrayList<LookupComponent>();

	/** 布局 */
	protected List<LinearLayout> layouts = new ArrayList<LinearLayout>();
	/** 加载的view */
	protected List<View> views = new ArrayList<View>();

	private Button button = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results with any other code are ignored. The returned intent must be non-null and name a
		// field already in lookupComponentMap, since both are used without a null check.
		if (resultCode == 2001) {// 如果是该操作码则是表示搜索关联的数据字段回调
			String field = data
					.getStringExtra("field");
			String idValue = data
					.getStringExtra("idValue");
			String fieldValue = data
					.getStringExtra("fieldValue");

			LookupComponent lookupComponent = lookupComponentMap.get(field);
			lookupComponent.setIdValue(idValue);
			lookupComponent.setValue(fieldValue);
			Log.i("LookupFieldIdValue",lookupComponent.getLookupIdTextView().getText().toString());
			
		}
	}

}
