/*
 * Lists the image folders found by ImageFileScanner, showing each folder's image count, first
 * image path and name. On opening it launches EventImgsActivity for the first folder straight
 * away; tapping a row launches it for that folder. The "photolists" and "photobuffer" extras from
 * the caller are passed on each time. When that screen returns 1112 for request 1111, the data
 * goes straight back to this screen's caller and this screen closes.
 */
package com.velnorel.privatization.activity.crm.event;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.adapter.EventImgFileListAdapter;
import com.velnorel.privatization.model.EventFileTraversal;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.ImageFileScanner;
import com.velnorel.privatization.utils.LocaleStrings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventImgFileListActivity extends BaseActivity{
	
	private ListView fileListView;
	private EventImgFileListAdapter fileAdapter;
	private ImageFileScanner fileScanner;
	private List<EventFileTraversal> fileTraversals;
	private ArrayList<String> photoLists;
	private String photoBuffer;
	private Bitmap[] thumbnails = null;
	private ImageView backImage;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_img_filelist);
		// initViews runs first so that photoLists and photoBuffer are already read when
		// clearActivityRef forwards them.
		initViews();
		fileScanner = new ImageFileScanner(EventImgFileListActivity.this);
		fileTraversals = fileScanner.listImageFolders();
		// The first folder is opened before the adapter is set. The list is still built below and
		// is visible when the user returns from that screen.
		clearActivityRef();
		List<HashMap<String, String>> fileListData = new ArrayList<HashMap<String, String>>();
		if (fileTraversals != null) {
			thumbnails = new Bitmap[fileTraversals.size()];
			for (int i = 0; i < fileTraversals.size(); i++) {
				HashMap<String, String> itemHashMap = new HashMap<String, String>();
				// The count text is the size of the folder's file list joined to the localized
				// "zhang" string.
				itemHashMap.put("filecount", fileTraversals.get(i).filecontent.size()+ LocaleStrings.getString("zhang"));
				
				String imagePath = null;
				// An empty folder leaves imgpath null, and that null is passed to the adapter.
				if (fileTraversals.get(i).filecontent.size() != 0) {
					imagePath = fileTraversals.get(i).filecontent.get(0);
					
				}
				
				itemHashMap.put("imgpath", imagePath);
				itemHashMap.put("filename", fileTraversals.get(i).filename);
				fileListData.add(itemHashMap);
			}
		}
		fileAdapter = new EventImgFileListAdapter(EventImgFileListActivity.this, fileListData);
		fileListView.setAdapter(fileAdapter);
		initPermissionLabels();
	}
	
	// 直接打开第一个图片目录
	private void clearActivityRef() {
		// When the scan returns null or an empty list, nothing opens automatically and the list
		// stays empty.
		if (fileTraversals == null || fileTraversals.isEmpty()) {
			return;
		}
		Intent intent = new Intent(this, EventImgsActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("data", fileTraversals.get(0));
		bundle.putStringArrayList("photoLists", photoLists);
		bundle.putString("photoBuffer", photoBuffer);
		bundle.putString("filename", fileTraversals.get(0).filename);

		intent.putExtras(bundle);
		startActivityForResult(intent, 1111);
		
	}

	private void initPermissionLabels() {
		
		backImage.setOnClickListener(this);
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(EventImgFileListActivity.this,
						EventImgsActivity.class);
				Bundle bundle = new Bundle();
				// The row position indexes fileTraversals directly, which matches the row order
				// built in onCreate.
				bundle.putParcelable("data", fileTraversals.get(position));
				bundle.putStringArrayList("photoLists",
						photoLists);
				bundle.putString("photoBuffer", photoBuffer);
				bundle.putString("filename",fileTraversals.get(position).filename);
				intent.putExtras(bundle);
				startActivityForResult(intent, 1111);
				
			}
		});
	}

	/**
	 * backImage is the only view that registers this listener, so any click handled here closes
	 * the screen.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		finish();
		ActivityTransition.applyExitTransition(this);
	}

	private void initViews() {
		fileListView = (ListView) findViewById(R.id.listView1);
		backImage = (ImageView) findViewById(R.id.event_img_filelist_back);
		// The extras are read under lowercase keys and forwarded under "photoLists" and
		// "photoBuffer".
		photoLists = getIntent().getStringArrayListExtra("photolists");
		photoBuffer = getIntent().getStringExtra("photobuffer");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Other result codes, or a null data intent, leave this screen open on the folder list.
		if (requestCode == 1111 && data != null) {
			if (resultCode == 1112) {
				setResult(1112, data);
				finish();
			}
		}
	}

}
