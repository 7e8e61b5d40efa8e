/*
 * Binds a list of row maps to pre-built section views for an editable list, one view per row,
 * keeping data rows and views aligned by index. setDataList takes a list whose last entry is new,
 * asks the SectionViewCreator for a fresh view and fills that view's components from the entry.
 * getView binds each view once, caching it under the row's id-field value, and on every call gives
 * focus back to the field that last had it. deleteDataItem removes the row and its view at the
 * same index and clears the cached binding.
 */
package com.velnorel.privatization.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnorel.privatization.R;
import com.velnorel.privatization.layout.components.customizable.NewAttachmentComponent;
import com.velnorel.privatization.layout.components.customizable.NewBaseLayoutComponent;
import com.velnorel.privatization.layout.components.customizable.NewBooleanComponent;
import com.velnorel.privatization.layout.components.customizable.NewLocationComponent;
import com.velnorel.privatization.layout.components.customizable.NewLookupComponent;
import com.velnorel.privatization.layout.components.customizable.NewPickListComponent;
import com.velnorel.privatization.layout.components.customizable.NewPictureComponent;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 可定制的编辑列表的Adapter
 * 
 */
public class CustomizableEditListAdapter extends BaseAdapter {

	/**
	 * The lists and map are kept as passed in, not copied; _viewLists is expected to hold one view
	 * per entry of dataList, in the same order.
	 */
	public CustomizableEditListAdapter(Context context, String idFieldName,
			List<Map<String, String>> dataList,
			SectionViewCreator sectionCreator,
			Map<Integer, List<NewBaseLayoutComponent>> componentListMap,
			List<View> viewLists) {
		this._context = context;
		this._idFieldName = idFieldName;
		this._dataList = dataList;
		this._sectionCreator = sectionCreator;
		this._componentListMap = componentListMap;
		this._onItemRemoveListener = null;
		this._viewLists = viewLists;
	}

	private Context _context;
	private String _idFieldName;
	private List<Map<String, String>> _dataList;
	private SectionViewCreator _sectionCreator;
	private Map<Integer, List<NewBaseLayoutComponent>> _componentListMap;
	private ItemClickListener _onItemRemoveListener;
	/**
	 * Cache of bound views keyed by each row's id-field value; a null or absent entry makes
	 * getView bind the view again.
	 */
	private Map<String, View> _viewMap = new HashMap<String, View>();
	/**
	 * -1 with an empty field name means no field is focused, so getView requests focus for
	 * nothing.
	 */
	private int _lastFocusedItemPos = -1;
	private String _lastFocusedFieldName = "";
	private List<View> _viewLists;

	public void setOnItemRemoveListener(ItemClickListener listener) {
		this._onItemRemoveListener = listener;
	}

	/**
	 * The list must be non-empty, because addView reads its last entry; each call builds exactly
	 * one view, so the caller adds one row per call.
	 */
	public void setDataList(List<Map<String, String>> list) {
		this._dataList = list;
		// 新增的时候是此逻辑
		addView(_dataList);
		notifyDataSetChanged();
	}

	private void addView(List<Map<String, String>> list) {
		// 取最后一条（新增的）数据
		Map<String, String> map = list.get(list.size()-1);

		View addView = _sectionCreator.createView();
		_viewLists.add(addView);

		// The component list is looked up by the new view's id, so createView must have
		// registered that id in _componentListMap first, or this loop gets null.
		for (NewBaseLayoutComponent component : _componentListMap.get(addView
				.getId())) {
			// Lookup rows store display text under the field name and the selected id under the
			// field name plus "-value".
			if (component instanceof NewLookupComponent) {
				((NewLookupComponent) component).setValue(map.get(component
						.getFieldName()));
				((NewLookupComponent) component).setIdValue(map.get(component
						.getFieldName() + "-value"));
				component.setValueForDisplay(map.get(component.getFieldName()));
			} else if (component instanceof NewPickListComponent) {
				// Pick-list and boolean fields keep the stored value under the "-value" key and
				// the text shown under the plain field name.
				component.setValue(map.get(component.getFieldName() + "-value"));
				component.setValueForDisplay(map.get(component.getFieldName()));
			} else if (component instanceof NewBooleanComponent) {
				component.setValue(map.get(component.getFieldName() + "-value"));
				component.setValueForDisplay(map.get(component.getFieldName()));
			} else if (component instanceof NewPictureComponent) {
				// Each separator-delimited part of a picture value is passed to setIdValue in
				// turn; for two parts "a" and "b", it is called with "a", then "b". Null or empty
				// values leave the component untouched.
				String value = map.get(component.getFieldName());
				if (value != null && !"".equals(value)) {
					((NewPictureComponent) component).setValue(value);
					String[] valueForDisplay = value
							.split(FileDownloader.pictureSeparator);
					for (int i = 0; i < valueForDisplay.length; i++) {
						String name = valueForDisplay[i];
						((NewPictureComponent) component).setIdValue(name);
					}
				}

			} else if (component instanceof NewLocationComponent) {
				// The first separator-delimited part becomes the input text, while the whole
				// string is kept as the value.
				if (map != null && map.get(component.getFieldName()) != null) {
					String[] stArr = map.get(component.getFieldName()).split(
							FileDownloader.locationSeparator);
					((NewLocationComponent) component).setInputValue(stArr[0]);
					((NewLocationComponent) component).setValue(map
							.get(component.getFieldName()));
				}
			} else if (component instanceof NewAttachmentComponent) {
				String value = map.get(component.getFieldName());
				// Attachments are tied to the row's own id-field value rather than a field of
				// their own.
				String idvalue = map.get(_idFieldName);
				if (value != null && !"".equals(value)) {
					((NewAttachmentComponent) component).setValue(value);
					((NewAttachmentComponent) component).setIdValue(idvalue,
							false);
				}
			} else {
				// Any other component type takes the raw value stored under its field name.
				component.setValue(map.get(component.getFieldName()));
			}
		}
	}

	public void deleteDataItem(int index) {
		// The id is read before the row is removed, since index no longer points at this row
		// afterwards.
		String itemIdFieldValue = getItemIdFieldValue(index);

		_viewMap.put(itemIdFieldValue, null);
		_dataList.remove(index);
		// The view is removed at the same index as the data so both lists stay aligned for
		// getView.
		_viewLists.remove(index);
		notifyDataSetChanged();
	}

	public void setFocusItem(int index) {
		_lastFocusedItemPos = index;
	}

	@Override
	public int getCount() {
		return _dataList.size();
	}

	@Override
	public Object getItem(int i) {
		return _dataList.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position itself serves as the id, so ids shift when rows are deleted.
		return i;
	}

	public String getItemIdFieldValue(int i) {
		return _dataList.get(i).get(_idFieldName);
	}

	@Override
	public View getView(final int i, View view, ViewGroup viewgroup) {
		final String itemIdFieldValue = getItemIdFieldValue(i);
		View rv = _viewMap.get(itemIdFieldValue);
		// A cached view is reused as-is; only uncached rows get their background, label, remove
		// handler and focus listeners set.
		if (rv == null ) {
			// 如果已存在该view，则直接取这个view，不再创建新view。
			rv = _viewLists.get(i);
			_viewMap.put(itemIdFieldValue, rv);

			String idvalue = getItemIdFieldValue(i);

			// An id such as "42" gets the old-item border; an empty id or one like "000-3" gets
			// the new-item border.
			if (!StringUtils.isEmpty(idvalue) && !idvalue.startsWith("000-")) {
				rv.setBackgroundResource(R.drawable.edit_list_old_item_border_shape);
			} else {
				rv.setBackgroundResource(R.drawable.edit_list_new_item_border_shape);
			}

			final Map<String, String> item = _dataList.get(i);

			TextView tv = (TextView) rv
					.findViewById(R.id.customizable_edit_list_section_display_order_tv);
			// The label is 1-based: position 0 shows "#1".
			tv.setText("#" + String.valueOf(i + 1));

			final ImageView removeButton = (ImageView) rv
					.findViewById(R.id.customizable_edit_list_section_remove_btn);
			// The tag carries the view id, which is the key of this row's component list in
			// _componentListMap.
			removeButton.setTag(rv.getId());

			if (_onItemRemoveListener != null) {
				removeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener receives the row map captured when this view was first
						// bound.
						_onItemRemoveListener.onClick(removeButton, item);
					}
				});
			}

			for (NewBaseLayoutComponent component : _componentListMap
					.get(rv.getId())) {
				component
						.bindOnGetFocusListener(new NewBaseLayoutComponent.OnGetFocusListener() {
							@Override
							public void onFocus(EditText view, String fieldName) {
								// The position is looked up from the cached view at focus time,
								// so it stays correct after a deletion shifts positions.
								_lastFocusedItemPos = _viewLists.indexOf(_viewMap
										.get(itemIdFieldValue));
								_lastFocusedFieldName = fieldName;
							}
						});
			}
		}

		// 恢复上次获得焦点的字段的焦点
		for (NewBaseLayoutComponent component : _componentListMap
				.get(rv.getId())) {
			// Focus goes only to the row at the remembered position, and there to the component
			// whose field name matches, ignoring case.
			if (i == _lastFocusedItemPos
					&& component.getFieldName().equalsIgnoreCase(
							_lastFocusedFieldName)) {
				component.requestFocus();
			}
		}

		// The view from _viewLists is returned; the recycled view argument is never used.
		return rv;
	}
}
