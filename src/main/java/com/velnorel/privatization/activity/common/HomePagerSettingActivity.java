/*
 * Lets the user pick and order the home grid menus in a drag-sort list. The caller's two extras,
 * chosen and not-chosen menus, are merged into one list with a divider item between them, and the
 * divider's index goes to the adapter as the boundary. Drags reorder through the adapter's insert
 * and removals go through addAndremove. The finish button returns the adapter's selected list as
 * backFieldsList with RESULT_OK; the back button finishes without setting a result.
 */
package com.velnorel.privatization.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.adapter.HomePagerAddMenuAdapter;
import com.velnorel.privatization.model.MobileNavMenu;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.click.SafeClickListener;

import java.util.ArrayList;

/**
 * 首页设置页面
 */
public class HomePagerSettingActivity extends BaseActivity {

	private DragSortListView dragListView; // 拖动listview
	private HomePagerAddMenuAdapter menuAdapter;
	/**
	 * Number of selected menus, which is also the divider's index in menuList.
	 */
	private int searchFieldCount; // 是否可以搜索的分隔点
    private ArrayList<MobileNavMenu> menuList;

	/**
	 * A drop at the same position is ignored; otherwise the adapter moves the item from one index
	 * to the other.
	 */
	private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			if (from != to) {
				MobileNavMenu item = menuAdapter.getItem(from);
				menuAdapter.insert(item, from, to);
			}
		}
	};

	// 点击item，进行删除
	private DragSortListView.RemoveListener removeListener = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			// The adapter's addAndremove decides where the item goes; the list is redrawn
			// afterwards.
			MobileNavMenu item = menuAdapter.getItem(which);
			menuAdapter.addAndremove(item, which);
			menuAdapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.am_rate_drag);

		// initPermissionLabels must run first because it assigns dragListView, and
		// clearActivityRef must run before the adapter is built because it fills menuList and
		// searchFieldCount.
		initPermissionLabels();
		clearActivityRef();

		menuAdapter = new HomePagerAddMenuAdapter(this, menuList, searchFieldCount);
		dragListView.setAdapter(menuAdapter);
		dragListView.setDropListener(dropListener);
		dragListView.setRemoveListener(removeListener);

		menuAdapter.notifyDataSetChanged();

		dragListView.setDragEnabled(true);

		ImageView back = (ImageView) findViewById(R.id.custom_add_filter_items_back_btn);//返回按钮
		Button finish = (Button) findViewById(R.id.custom_add_filter_items_activity_save_btn);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		finish.setOnClickListener(new SafeClickListener() {
			@Override
			protected void onSafeClick(View v) {
				// HomePageFragment reads this list under the backFieldsList key when the result is
				// RESULT_OK.
				ArrayList<MobileNavMenu> backList = menuAdapter
						.getSelectedFieldsList();
				Intent intent = new Intent();
				intent.putExtra("backFieldsList", backList);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

	}

	private void clearActivityRef() {
		// The starting intent must carry searchFieldsList and noSearchFieldsList as MobileNavMenu
		// lists.
		Bundle bundle = getIntent().getExtras();
		ArrayList<MobileNavMenu> selectedArray = (ArrayList<MobileNavMenu>) bundle.get("searchFieldsList");
		ArrayList<MobileNavMenu> unselectedArray = (ArrayList<MobileNavMenu>) bundle.get("noSearchFieldsList");
		menuList = new ArrayList<MobileNavMenu>();
		for (MobileNavMenu permission : selectedArray) {
			menuList.add(permission);
		}
		// Divider named noAdded; with three selected menus it sits at index 3, which equals
		// searchFieldCount.
		MobileNavMenu split = new MobileNavMenu("noAdded", LocaleStrings.getString("notAdded"), "", "", false);
		menuList.add(split);
		for (MobileNavMenu permission : unselectedArray) {
			menuList.add(permission);
		}
		searchFieldCount = selectedArray.size();
	}

	private void initPermissionLabels() {

		dragListView = (DragSortListView) findViewById(R.id.dslvList);
		TextView titleTv = (TextView) findViewById(R.id.custom_add_filter_items_activity_type_title_tv);
		// Same id as the finish button wired in onCreate; this lookup only sets its label.
		Button saveBtn = (Button) findViewById(R.id.custom_add_filter_items_activity_save_btn);
		TextView firestAddFiledTV = (TextView) findViewById(R.id.selectedFirstLetter);

		titleTv.setText(LocaleStrings.getString("add"));
		saveBtn.setText(LocaleStrings.getString("btnComplete"));
		firestAddFiledTV.setText(LocaleStrings.getString("added"));

	}

}
