/*
 * Shows a picture field as a grid of photo thumbnails that can be dragged to reorder and deleted
 * one at a time, with an add image when editable. Each photo is a map in dataSourceList holding
 * its path and a path-kind flag. photoList and photoBuffer mirror those paths, and the drag and
 * delete handlers rebuild them after each change. getValue joins the paths in grid order, and
 * setIdValue adds a stored path to the grid.
 */
package com.velnorel.privatization.layout.components.customizable;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnorel.privatization.R;
import com.velnorel.privatization.adapter.crm.fresh.DragPhotoAdapter;
import com.velnorel.privatization.model.CustomizableLayoutField;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.widget.quickaction.PhotoDragGridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class NewPictureComponent extends NewBaseLayoutComponent {
	/**
	 * Each path followed by FileDownloader.PATH_DELIMITER, in grid order.
	 */
	private StringBuffer photoBuffer = new StringBuffer();
	private ArrayList<String> photoList = new ArrayList<String>();
	private ArrayList<HashMap<String, String>> dataSourceList = new ArrayList<HashMap<String, String>>();
	protected PhotoDragGridView _photoContainer;
	private ImageView _photoAddImg;
	private LinearLayout _photoShowLay;
	private ProgressBar _progressBar;
	private TextView _pictureUrlField;

	public NewPictureComponent(Context context, CustomizableLayoutField field, Cell cell, String entityName,
			String pageStatus, boolean isDistinguish) {
		super(context, field, cell, entityName, pageStatus, isDistinguish);
		initChildrenView();
	}

	private void initChildrenView() {
		initFieldLabel(R.id.zwise_base_layout_component_horizontal_vertical_picture_view_ll,
				R.id.zwise_base_layout_component_horizontal_vertical_picture_view_label_tv);

		_pictureUrlField = (TextView) _componentView
				.findViewById(R.id.zwise_base_layout_component_view_lookup_id_tv);

		// Read-only fields use a separate layout, and below they also lose dragging and the add
		// image.
		if (_readonlyStatus) {
			_photoShowLay = (LinearLayout) LayoutInflater.from(_context).inflate(
					R.layout.picture_input_field_readonly_layout, null);
		} else {
			_photoShowLay = (LinearLayout) LayoutInflater.from(_context).inflate(
					R.layout.picture_input_field_layout, null);
		}

		_photoContainer = (PhotoDragGridView) _photoShowLay
				.findViewById(R.id.picture_input_field_layout_photo_container_layout);

		_photoAddImg = (ImageView) _photoShowLay
				.findViewById(R.id.picture_input_field_layout_photo_container_add);

		_progressBar = (ProgressBar) _photoShowLay.findViewById(R.id.picture_input_field_layout_progressbar);

		if (!_readonlyStatus) {
			_photoContainer.setIsAllowDrag(true);
		} else {
			_photoContainer.setIsAllowDrag(false);
		}

		// Five columns when _isDistinguish is set, three otherwise.
		if (_isDistinguish) {
			_photoContainer.setNumColumns(5);
		} else {
			_photoContainer.setNumColumns(3);
		}

		_photoShowLay.setBackgroundColor(Color.WHITE);

		if (_readonlyStatus) {
			_photoAddImg.setVisibility(View.GONE);
		}

		// This text view stays hidden; setValue writes into it, while the grid shows the photos.
		_pictureUrlField.setVisibility(View.GONE);

		_layout.addView(_photoShowLay);


		photoList.clear();

		photoBuffer.delete(0, photoBuffer.length());


	}

	@Override
	public void requestFocus() {

	}

	@Override
	public void setHint(String string) {

	}

	@Override
	public String getValue() {

		StringBuffer itemValue = new StringBuffer();

		// Joins the photoPath values with ITEM_SEPARATOR and no trailing separator, e.g. paths a
		// and b give a, separator, b. An empty list gives an empty string.
		if (dataSourceList != null && dataSourceList.size() > 0) {
			for (int i = 0; i < dataSourceList.size(); i++) {
				HashMap<String, String> itemData = new HashMap<String, String>();
				itemData = dataSourceList.get(i);
				if ((i + 1) != dataSourceList.size()) {
					itemValue.append(itemData.get("photoPath")).append(FileDownloader.ITEM_SEPARATOR);
				} else {
					itemValue.append(itemData.get("photoPath"));
				}
			}
		}

		return itemValue.toString();
	}

	@Override
	public void setValue(String value) {
		// Sets only the hidden text and the changed flag; the photo grid is not rebuilt from this
		// value.
		_pictureUrlField.setText(value);

		// 判断是否修改了初始值
		if (value != null && !value.equals(_initialValue)) {// 修改了初始值
			setIsChangeValue(true);
		} else {
			setIsChangeValue(false);
		}
	}

	/**
	 * Builds the same joined path string as getValue.
	 */
	public String getIdValue() {
		StringBuffer itemValue = new StringBuffer();

		if (dataSourceList != null && dataSourceList.size() > 0) {
			for (int i = 0; i < dataSourceList.size(); i++) {
				HashMap<String, String> itemData = new HashMap<String, String>();
				itemData = dataSourceList.get(i);
				if ((i + 1) != dataSourceList.size()) {
					itemValue.append(itemData.get("photoPath")).append(FileDownloader.ITEM_SEPARATOR);
				} else {
					itemValue.append(itemData.get("photoPath"));
				}
			}
		}

		return itemValue.toString();
	}

	public void setIdValue(String value) {
		// Adds one photo flagged "fileUri" per call, so several stored paths need one call each.
		addPhotoToContainer(_photoContainer, value, "fileUri");
	}

	public PhotoDragGridView getDragPhotoLayout() {
		return this._photoContainer;
	}

	public LinearLayout getPhotoShowLay() {
		return _photoShowLay;
	}

	public ImageView getPhotoAddImg() {
		return _photoAddImg;
	}

	public ProgressBar getProgressBar() {
		return _progressBar;
	}

	public TextView getPictureUrlField() {
		return _pictureUrlField;
	}

	public String getLookupEntity() {
		return _entityName;
	}

	public StringBuffer getInitPhotoBuffer() {
		return photoBuffer;
	}

	public ArrayList<String> getInitPhotoList() {
		return photoList;
	}

	public void setClearDataSourceList() {
		// The list is replaced by an empty one only on a new page; photoList and photoBuffer keep
		// their contents.
		if ("NEWPAGE".equals(_pageStatus)) {
			dataSourceList = new ArrayList<HashMap<String, String>>();
		}
	}

	/**
	 * Adds a photo to the container and rebinds the drag and delete handlers.
	 */
	public void addPhotoToContainer(final PhotoDragGridView photoContainer, String photoPath,
			String filePathFlag) {
		HashMap<String, String> dataSource = new HashMap<String, String>();
		dataSource.put("filePathFlag", filePathFlag);
		dataSource.put("photoPath", photoPath);
		dataSourceList.add(dataSource);

		// Each add sets a fresh adapter over the shared list, and the change and delete listeners
		// below are bound again to it.
		final DragPhotoAdapter adapter = new DragPhotoAdapter(_context, dataSourceList, "Photo",
				_readonlyStatus);

		photoBuffer.append(photoPath + FileDownloader.PATH_DELIMITER);
		photoList.add(photoPath);

		photoContainer.setVisibility(View.VISIBLE);
		photoContainer.setAdapter(adapter);

		photoContainer.setOnChangeListener(new PhotoDragGridView.OnChangeListener() {
			@Override
			public void onChange(int from, int to) {
				// A negative position means there is no valid drag target, so nothing moves.
				if (from < 0 || to < 0) {
					return;
				}
				// Moves the item at from to position to by adjacent swaps, then puts the saved
				// item at to. For example, [A,B,C] from 0 to 2 swaps to [B,A,C], then [B,C,A], and
				// set(2, A) keeps A last.
				HashMap<String, String> temp = dataSourceList.get(from);

				if (from < to) {
					for (int i = from; i < to; i++) {
						Collections.swap(dataSourceList, i, i + 1);
					}
				} else if (from > to) {
					for (int i = from; i > to; i--) {
						Collections.swap(dataSourceList, i, i - 1);
					}
				}
				dataSourceList.set(to, temp);

				// Rebuilt to match the new order; photoList is reordered the same way.
				photoBuffer = new StringBuffer();
				photoList.clear();
				for (HashMap<String, String> item : dataSourceList) {
					photoBuffer.append(item.get("photoPath") + FileDownloader.PATH_DELIMITER);
					photoList.add(item.get("photoPath"));
				}

				adapter.notifyDataSetChanged();
			}
		});

		adapter.setOnDeleteClickListener(new DragPhotoAdapter.OnDeleteClickListener() {
			@Override
			public void onClick(View v, int i, Map<String, String> data) {
				// Deletion indexes photoList by the grid position, so it matches the shown item
				// only while photoList and dataSourceList still share an order, which drags keep by
				// rebuilding photoList.
				if (photoList != null && photoList.size() > i) {
					if (dataSourceList != null && dataSourceList.size() > i) {
						dataSourceList.remove(i);
					}
					photoList.remove(i);

					// The grid is hidden once the last photo is deleted.
					if (photoList.size() == 0) {
						photoContainer.setVisibility(View.GONE);
					}

					adapter.refresh(dataSourceList);

					// Rebuilt from the remaining items so the delimited string keeps matching the
					// grid.
					photoBuffer = new StringBuffer();
					for (HashMap<String, String> item : dataSourceList) {
						photoBuffer.append(item.get("photoPath") + FileDownloader.PATH_DELIMITER);
					}

				}
			}
		});
	}
}
