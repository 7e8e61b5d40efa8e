/*
 * Builds the cells of a photo grid from the maps held in dataList, and refresh swaps the list and
 * redraws. Each cell is made from scratch with a default image. Unless readonly, a cell also gets
 * a delete mark whose clicks go to the OnDeleteClickListener with the cell's position and map.
 */
package com.velnorel.privatization.adapter.crm.fresh;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnorel.privatization.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The photos of a picture field in a draggable grid. Each item is a map with "photoPath" (the
 * uploaded file key) and "filePathFlag"; editable grids show a delete mark on each photo.
 */
public class DragPhotoAdapter extends BaseAdapter {

	/**
	 * Receives the clicked view, the position the cell had when it was built and that photo's map.
	 */
	public interface OnDeleteClickListener {
		void onClick(View v, int position, Map<String, String> data);
	}

	private Context context;
	private ArrayList<HashMap<String, String>> dataList;
	private String type;
	private boolean readonly;
	private OnDeleteClickListener onDeleteClickListener;

	public DragPhotoAdapter(Context context, ArrayList<HashMap<String, String>> dataList, String type,
			boolean readonly) {
		this.context = context;
		this.dataList = dataList;
		this.type = type;
		this.readonly = readonly;
	}

	public void setOnDeleteClickListener(OnDeleteClickListener listener) {
		this.onDeleteClickListener = listener;
	}

	public void refresh(ArrayList<HashMap<String, String>> dataList) {
		this.dataList = dataList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public HashMap<String, String> getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final HashMap<String, String> item = getItem(position);
		// convertView is not reused: a fresh FrameLayout is built on every call, so the cell
		// reflects readonly and the current item each time.
		FrameLayout cell = new FrameLayout(context);
		ImageView photo = new ImageView(context);
		photo.setImageResource(R.drawable.default_avatar);
		// The photoPath value is set only as the content description; the image itself stays the
		// default drawable.
		photo.setContentDescription(item.get("photoPath"));
		// The size is given in raw pixels, 120 by 120, not converted from dp.
		cell.addView(photo, new FrameLayout.LayoutParams(120, 120));
		if (!readonly) {
			TextView delete = new TextView(context);
			delete.setText("✕");
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onDeleteClickListener != null) {
						onDeleteClickListener.onClick(v, position, item);
					}
				}
			});
			cell.addView(delete, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		}
		return cell;
	}
}
