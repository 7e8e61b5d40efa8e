package com.velnorel.privatization.activity.common;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.utils.LocaleStrings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 浏览手机存储上的目录（从存储根目录起，可返回上一级）；选下载的保存目录、选要上传的文件共用
 */
public abstract class StorageBrowserActivity extends BaseActivity {

	File currentDir;
	/** 列表各行对应的目录或文件；"返回上一级"一行为null */
	private final List<File> files = new ArrayList<File>();
	private ArrayAdapter<String> adapter;
	private TextView pathView;

	/** 是否也列出文件（否则只列目录） */
	protected abstract boolean listsFiles();

	/** 点中一个文件 */
	protected void onFileClick(File f) {
	}

	/** 在列表下方另加的视图 */
	protected void addBottomViews(LinearLayout root) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		pathView = new TextView(this);
		pathView.setPadding(16, 16, 16, 16);
		root.addView(pathView);
		ListView listView = new ListView(this);
		listView.setId(android.R.id.list);
		root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		addBottomViews(root);
		setContentView(root);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File f = files.get(position);
				if (f == null) {
					showDir(currentDir.getParentFile());
				} else if (f.isDirectory()) {
					showDir(f);
				} else {
					onFileClick(f);
				}
			}
		});
		showDir(Environment.getExternalStorageDirectory());
	}

	private void showDir(File dir) {
		currentDir = dir;
		pathView.setText(dir.getAbsolutePath());
		files.clear();
		adapter.clear();
		if (dir.getParentFile() != null && !dir.equals(Environment.getExternalStorageDirectory())) {
			files.add(null);
			adapter.add(LocaleStrings.getString("returnToThePreviousDirectory"));
		}
		File[] list = dir.listFiles();
		if (list != null) {
			Arrays.sort(list);
			for (File f : list) {
				if (!f.isHidden() && (f.isDirectory() || listsFiles())) {
					files.add(f);
					adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
				}
			}
		}
	}
}
