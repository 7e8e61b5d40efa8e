/*
 * Lists draft records as rows showing the entity label, the modification time and a short preview
 * of the record's content. getView picks the preview source in order: a non-empty record name,
 * then the JSON string in the main data, then the first map of the detail data. It adds at most
 * four field values, as gray text views or, for values that look like image paths, as a
 * three-column photo grid. Tapping a photo opens EventBigImgsActivity with the URL array and the
 * tapped index. load appends to the held list and refresh swaps it; both redraw, and row clicks go
 * to the ItemClickListener if one is set.
 */
package com.velnorel.privatization.adapter.crm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.d.a.r;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.WiseApplication;
import com.velnorel.privatization.activity.crm.event.EventBigImgsActivity;
import com.velnorel.privatization.adapter.EventListPhotoGridViewAdapter;
import com.velnorel.privatization.model.generic.DraftRecordData;
import com.velnorel.privatization.model.generic.DraftRecordEntity;
import com.velnorel.privatization.utils.NoScrollGridView;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.ImageLoader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.DensityUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.FileOpener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DraftRecordAdapter extends BaseAdapter {

	private Context _context;
	/**
	 * Held by reference, not copied, so load changes the same list object the caller passed to the
	 * constructor or to refresh.
	 */
	private List<DraftRecordEntity> _list;

	/**
	 * Null until setOnItemClickListener is called; rows bound while it is null get no click
	 * handler.
	 */
	private ItemClickListener _onItemClickListener;

	public DraftRecordAdapter(Context context, List<DraftRecordEntity> list) {
		this._context = context;
		this._list = list;
		this._onItemClickListener = null;
	}

	@Override
	public int getCount() {
		return _list.size();
	}

	@Override
	public DraftRecordEntity getItem(int position) {
		return _list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Appends to the current list rather than replacing it, e.g. for paging, then redraws.
	 */
	public void load(List<DraftRecordEntity> list) {
		_list.addAll(list);
		notifyDataSetChanged();
	}

	/**
	 * Replaces the list reference; later load calls append to this new list.
	 */
	public void refresh(List<DraftRecordEntity> list) {
		_list = list;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DraftRecordViewHolder holder;
		if (convertView == null) {
			// Inflated without a parent, so the layout_ attributes on the item's root element are
			// not applied by a parent here.
			convertView = LayoutInflater.from(_context).inflate(R.layout.draft_record_listview_item, null);

			holder = new DraftRecordViewHolder();

			holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.draft_record_item_layout_content_list_layout);
			holder.modifiedOnView = (TextView) convertView.findViewById(R.id.draft_record_item_layout_modifiedOn);
			holder.entityLabelView = (TextView) convertView.findViewById(R.id.draft_record_item_layout_entityLabel);

			convertView.setTag(holder);
		} else {
			holder = (DraftRecordViewHolder) convertView.getTag();
		}

		final DraftRecordEntity entity = getItem(position);

		String entityLabel = entity.getEntityLabel();
		String modifiedOn = entity.getModifiedOn();

		if (entityLabel != null) {
			holder.entityLabelView.setText(entityLabel);
		}
		if (modifiedOn != null) {
			holder.modifiedOnView.setText(modifiedOn);
		}

		// Row views are recycled, so the preview views of the previous record must be cleared
		// before adding new ones.
		holder.contentLayout.removeAllViews();

		String recordName = entity.getRecordName();
		// A non-empty record name is the whole preview; the field data is not read at all.
		if (recordName != null && !"".equals(recordName)) {
			TextView temTV = buildFieldValueTV(recordName);
			holder.contentLayout.addView(temTV);
		} else {

			DraftRecordData mainData = entity.getMainData();
			List<Map<String, String>> deatilData = entity.getDetailData();

			if (mainData != null && mainData.getEntityData() != null && !"".equals(mainData.getEntityData())) {
				String entityData = mainData.getEntityData();
				LogUtils.debug("entityData", entityData);
				TextView temTV;
				try {
					JSONObject jsonObject = new JSONObject(new String(entityData));
					LogUtils.debug("entityData", jsonObject.toString());
					// The entity string is parsed to check it is valid JSON, then serialized again
					// and turned into a flat key to string map.
					Map<String, String> dataMap = JsonUtils.parseToMap(jsonObject.toString());
					List<String> fieldShowInDraft = new ArrayList<String>();
					int count = 0;
					Iterator iterator = dataMap.keySet().iterator();
					while (iterator.hasNext()) {
						String key = (String) iterator.next();
						// Keys ending in "-value" or "-dValue" are companions of a base key and
						// are not shown on their own; a "-dValue" entry replaces its base value
						// below.
						if (key.endsWith("-value") || key.endsWith("-dValue")) {
							continue;
						}
						String value = dataMap.get(key);
						// Skips null, empty and the localized "pickListNoSelrct" placeholder, so
						// unselected pick lists do not use up a preview slot.
						if (value != null && !"".equals(value) && !LocaleStrings.get("pickListNoSelrct").equals(value)) {
							// A value counts as pictures only if it starts with "/" and contains
							// one of four extensions; for example "/files/a.JPG" becomes a grid,
							// while "/files/a.jpeg" is shown as text.
							if (value.startsWith("/") && (value.contains(".png") || value.contains(".jpg") || value.contains(".PNG") || value.contains(".JPG"))) {
								View imageView = buildPictureFieldValueTV(value);
								holder.contentLayout.addView(imageView);
							} else {
								// For example, a key "status" with "status-dValue" = "Open" shows
								// "Open" in place of the raw stored value.
								if (dataMap.containsKey(key + "-dValue")) {
									value = dataMap.get(key + "-dValue");
								}
								temTV = buildFieldValueTV(value);
								holder.contentLayout.addView(temTV);
							}

							// count is tested after a value is added: it reaches 1, 2 and 3 for
							// the first three values, and the fourth value sees 3, so it is added
							// and the loop ends.
							if (count <= 2) {// show at most four values
								count++;
							} else {
								break;
							}
						}
					}
				} catch (JSONException e) {
					// A string the JSONObject constructor rejects fails before any view is added,
					// so the preview stays empty.
					e.printStackTrace();
				}
			} else if (deatilData != null && deatilData.size() > 0) {
				// Only the first detail row is previewed, and here keys ending in "-value" or
				// "-dValue" are not skipped, so they can be shown as values of their own.
				Map<String, String> dataMap = deatilData.get(0);
				int count = 0;
				TextView temTV;
				Iterator iterator = dataMap.keySet().iterator();
				while (iterator.hasNext()) {
					String key = (String) iterator.next();
					String value = dataMap.get(key);
					if (value != null && !"".equals(value) && !LocaleStrings.get("pickListNoSelrct").equals(value)) {
						if (value.startsWith("/") && (value.contains(".png") || value.contains(".jpg") || value.contains(".PNG") || value.contains(".JPG"))) {
							View imageView = buildPictureFieldValueTV(value);
							holder.contentLayout.addView(imageView);
						} else {
							if (dataMap.containsKey(key + "-dValue")) {
								value = dataMap.get(key + "-dValue");
							}
							temTV = buildFieldValueTV(value);
							holder.contentLayout.addView(temTV);
						}

						if (count <= 2) {// show at most four values
							count++;
						} else {
							break;
						}
					}
				}
			}
		}

		if (_onItemClickListener != null) {
			// Set again on every bind, so a recycled row reports the entity it currently shows,
			// not the one it was first built for.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_onItemClickListener.onItemClick2(v, entity);
				}
			});
		}
		return convertView;
	}

	/**
	 * Builds one preview line: 14sp gray text, cut to three lines with a trailing ellipsis.
	 */
	private TextView buildFieldValueTV(String value) {
		TextView tv = new TextView(_context);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tv.setTextColor(_context.getResources().getColor(R.color.gray));
		tv.setMaxLines(3);
		tv.setEllipsize(TextUtils.TruncateAt.END);

		tv.setText(value);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		// One dp in pixels; at a density of 2 the margins become 12px on the left and 4px on the
		// other sides.
		int unit = DensityUtils.dpToPx(_context, 1);

		layoutParams.setMargins(6 * unit, 2 * unit, 2 * unit, 2 * unit);
		tv.setLayoutParams(layoutParams);

		return tv;
	}

	private void showAvatarImg(String fileUrl, final ImageView avatarView) {
		if (fileUrl != null && !"".equals(fileUrl)) {
			String avatarUrl = FileDownloader.buildImageUrl(WiseApplication.getCompanyId(), WiseApplication.getCompanyName(), fileUrl, "w90");//Picture source address splicing

			ImageLoader.display(_context, avatarView, avatarUrl, R.drawable.default_avatar, R.drawable.default_avatar);
		} else {
			r.a(_context).a(R.drawable.default_avatar).a(R.drawable.default_avatar).b(R.drawable.default_avatar).a(avatarView);
		}
	}

	private class DraftRecordViewHolder {
		private LinearLayout contentLayout;
		private TextView modifiedOnView;
		private TextView entityLabelView;
	}

	public void setOnItemClickListener(ItemClickListener listener) {
		_onItemClickListener = listener;
	}

	public interface ItemClickListener {
		void onItemClick2(View view, DraftRecordEntity entity);

	}

	private void selectFileOpenMode(String fileUrl, final boolean isPreview) {
		FileOpener fileOpener = new FileOpener(_context);
		fileOpener.open(_context, fileUrl, isPreview);
	}

	/**
	 * Splits the value on FileDownloader.URL_SEPARATOR, so one field can hold several photos; a
	 * blank value gives a grid with no adapter and nothing to show.
	 */
	private View buildPictureFieldValueTV(String urls) {

		RelativeLayout.LayoutParams GridLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The side margins are raw pixels, while the top margin and the grid spacing are converted
		// from dp.
		GridLayoutParams.leftMargin = 10;
		GridLayoutParams.rightMargin = 10;
		GridLayoutParams.topMargin = DensityUtils.dpToPx(_context, 10);

		NoScrollGridView photoListView = new NoScrollGridView(_context);
		photoListView.setNumColumns(3);

		photoListView.setHorizontalSpacing(DensityUtils.dpToPx(_context, 5));
		photoListView.setVerticalSpacing(DensityUtils.dpToPx(_context, 5));

		photoListView.setLayoutParams(GridLayoutParams);

		if (urls == null || "".equals(urls.trim())) {

		} else {
			String[] photoUrls = urls.split(FileDownloader.URL_SEPARATOR);
			showMultiplePhoto(photoUrls, photoListView);
		}

		return photoListView;
	}

	/**
	 * Display Multiple Photos
	 *
	 * @param photoUrls
	 * @param view
	 */
	private void showMultiplePhoto(final String[] photoUrls, GridView view) {
		// The URL array is captured by the click handler, so the full-size viewer gets every photo
		// of this field and starts at the tapped position.
		EventListPhotoGridViewAdapter ad = new EventListPhotoGridViewAdapter(_context, photoUrls);
		view.setAdapter(ad);
		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(_context, EventBigImgsActivity.class);
				intent.putExtra("position", position);
				intent.putExtra("photoUrls", photoUrls);
				_context.startActivity(intent);
			}
		});
	}

}
