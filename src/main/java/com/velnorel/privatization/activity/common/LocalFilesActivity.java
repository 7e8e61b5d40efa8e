package com.velnorel.privatization.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velnorel.privatization.activity.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks a file of the device's storage to attach: folders open, a tapped file goes back with
 * result 1004 and its path ("filepath").
 */
public class LocalFilesActivity extends BaseActivity {

	private final List<File> files = new ArrayList<File>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView listView = new ListView(this);
		setContentView(listView);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = files.get(position);
				if (file.isDirectory()) {
					show(file);
				} else {
					Intent data = new Intent();
					data.putExtra("filepath", file.getAbsolutePath());
					setResult(1004, data);
					finish();
				}
			}
		});
		show(Environment.getExternalStorageDirectory());
	}

	private void show(File dir) {
		files.clear();
		adapter.clear();
		File[] list = dir.listFiles();
		if (list != null) {
			for (File f : list) {
				files.add(f);
				adapter.add(f.getName());
			}
		}
		adapter.notifyDataSetChanged();
	}
}
