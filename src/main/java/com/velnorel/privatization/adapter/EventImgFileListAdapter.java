/*
 * Shows one row per image folder map: a scaled-down bitmap of the "imgpath" file beside the
 * "filename" and "filecount" values. Each getView call builds a fresh row in code, with no layout
 * resource.
 */
package com.velnorel.privatization.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * 图片目录列表：首张图片的缩略图、目录名、图片张数（imgpath、filename、filecount）
 */
public class EventImgFileListAdapter extends BaseAdapter {

	private Context context;
	private List<HashMap<String, String>> folders;

	public EventImgFileListAdapter(Context context, List<HashMap<String, String>> folders) {
		this.context = context;
		this.folders = folders;
	}

	@Override
	public int getCount() {
		return folders.size();
	}

	@Override
	public Object getItem(int position) {
		return folders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row = new LinearLayout(context);
		row.setGravity(Gravity.CENTER_VERTICAL);
		ImageView thumbnail = new ImageView(context);
		HashMap<String, String> folder = folders.get(position);
		String imagePath = folder.get("imgpath");
		if (imagePath != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at one eighth of the width and height, one sixty-fourth of the pixels, to
			// keep thumbnail memory small.
			options.inSampleSize = 8;
			// If decoding fails the bitmap is null and the thumbnail stays empty.
			thumbnail.setImageBitmap(BitmapFactory.decodeFile(imagePath, options));
		}
		TextView name = new TextView(context);
		name.setText(folder.get("filename") + "  " + folder.get("filecount"));
		// The thumbnail is 120 by 120 raw pixels, not density-scaled.
		row.addView(thumbnail, new LinearLayout.LayoutParams(120, 120));
		row.addView(name);
		return row;
	}
}
