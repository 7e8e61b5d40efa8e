/*
 * Lets the user mark photos from one image folder in a three-column grid and returns the marked
 * file paths. The selection starts from the paths the caller passes in, each tap on a cell toggles
 * that cell's path, and the grid redraws so marked cells appear dimmed; "confirm" returns the
 * whole list with result 1112.
 */
package com.velnorel.privatization.activity.crm.event;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.model.EventFileTraversal;
import com.velnorel.privatization.utils.LocaleStrings;

import java.util.ArrayList;

/**
 * 一个图片目录中的图片：点图片选中/取消，确定后以 1112 返回选中的图片路径（files），
 * 已带来的图片（photoLists）预先选中
 */
public class EventImgsActivity extends BaseActivity {

	/**
	 * The folder whose filecontent paths feed the grid, in grid order.
	 */
	private EventFileTraversal folder;
	/**
	 * The marked paths, in the order they were marked, with any passed-in paths first.
	 */
	private ArrayList<String> selected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		folder = extras.getParcelable("data");
		ArrayList<String> initial = extras.getStringArrayList("photoLists");
		// The passed list is copied, so toggling never changes the caller's list. Passed-in paths
		// that are not in this folder can't be tapped here, so they stay marked and are returned.
		selected = initial == null ? new ArrayList<String>() : new ArrayList<String>(initial);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		final GridView grid = new GridView(this);
		grid.setNumColumns(3);
		Button confirm = new Button(this);
		confirm.setText(LocaleStrings.get("confirm"));
		root.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		root.addView(confirm);
		setContentView(root);

		final BaseAdapter adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return folder.filecontent.size();
			}

			@Override
			public Object getItem(int position) {
				return folder.filecontent.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView image = new ImageView(EventImgsActivity.this);
				String path = folder.filecontent.get(position);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Each cell decodes its file at one eighth of the width and height, which keeps
				// 200x200 thumbnails cheap in memory.
				options.inSampleSize = 8;
				image.setImageBitmap(BitmapFactory.decodeFile(path, options));
				// A marked photo is drawn at half opacity; this is the only mark of selection in
				// the grid.
				image.setAlpha(selected.contains(path) ? 0.5f : 1.0f);
				image.setLayoutParams(new GridView.LayoutParams(200, 200));
				return image;
			}
		};
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = folder.filecontent.get(position);
				// remove returns false when the path wasn't marked, so one tap unmarks a marked
				// photo and marks an unmarked one.
				if (!selected.remove(path)) {
					selected.add(path);
				}
				adapter.notifyDataSetChanged();
			}
		});
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				// The returned list is the live selection, including any passed-in paths from
				// other folders.
				data.putStringArrayListExtra("files", selected);
				setResult(1112, data);
				finish();
			}
		});
	}
}
