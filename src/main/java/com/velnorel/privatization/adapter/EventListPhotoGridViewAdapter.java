/*
 * Feeds a grid of image cells from an array of photo URLs, one ImageView per URL, loaded through
 * ImageLoader with default_avatar given for both fallback drawables.
 */
package com.velnorel.privatization.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velnorel.privatization.R;
import com.velnorel.privatization.utils.DensityUtils;
import com.velnorel.privatization.utils.ImageLoader;

/**
 * 动态、评论、列表中的图片九宫格：每格一张图片（服务器上的图片地址）
 */
public class EventListPhotoGridViewAdapter extends BaseAdapter {

	private final Context context;
	private final String[] photoUrls;

	public EventListPhotoGridViewAdapter(Context context, String[] photoUrls) {
		this.context = context;
		// A null array becomes empty, so the grid shows no cells.
		this.photoUrls = photoUrls == null ? new String[0] : photoUrls;
	}

	@Override
	public int getCount() {
		return photoUrls.length;
	}

	@Override
	public Object getItem(int position) {
		return photoUrls[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled cell only when it is an ImageView.
		ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
		// Cell height is 80 dp converted to pixels for the current screen; width fills the column.
		int size = DensityUtils.dip2px(context, 80);
		// AbsListView.LayoutParams is the params type the grid expects for its children.
		imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
		// CENTER_CROP fills the cell and trims overflow instead of letterboxing.
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		ImageLoader.display(context, imageView, photoUrls[position], R.drawable.default_avatar, R.drawable.default_avatar);
		return imageView;
	}
}
