/*
 * Builds each list row in code as a card for one account record: a title line with a claimed or
 * not-claimed tag, then a label/value line for each later readable cell of the section, then a
 * bottom bar with a transfer action and either a claim or a free action. Row data are string maps
 * held by the shared entity, and setNewData swaps that list and refreshes the list. Card, claim,
 * transfer and free taps go to the optional HighSeasCardListener with the row's accountId. Picture
 * cells open a full-screen gallery, and attachment cells download the file and then open it.
 */
package com.velnorel.privatization.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.crm.event.EventBigImgsActivity;
import com.velnorel.privatization.layout.components.customizable.Cell;
import com.velnorel.privatization.layout.components.customizable.CustomizableLayoutSection;
import com.velnorel.privatization.layout.components.customizable.Row;
import com.velnorel.privatization.model.CustomizableListViewJsonEntity;
import com.velnorel.privatization.utils.DensityUtils;
import com.velnorel.privatization.utils.FileOpener;
import com.velnorel.privatization.utils.NoScrollGridView;
import com.velnorel.privatization.utils.DownloadFailureCallback;
import com.velnorel.privatization.utils.DownloadProgressCallback;
import com.velnorel.privatization.utils.DownloadSuccessCallback;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.view.ViewIdGenerator;
import com.velnorel.privatization.widget.multimedia.AttachView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class HighSeasAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Supplies both the section layout (rows of cells) and the current row data list. getCount,
	 * getItem and getView all read through it, so after setNewData they all see the new rows.
	 */
	private CustomizableListViewJsonEntity clvjEntity;

	/**
	 * SimpleDateFormat is not thread-safe; these shared instances are only used from getView on
	 * the UI thread. "HH" is the 24-hour clock, so 14:30 renders as "14:30".
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd");
	private static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");
	/**
	 * Pixel sizes are converted from dp once in the constructor so that getView does not repeat
	 * the density math for every row.
	 */
	private int fiveDP;
	private int tenDP;
	private int zeroPointFiveDP;
	private int twoDP;

	/**
	 * Stays null when the two-argument constructor is used. Every click handler checks for null
	 * and then does nothing.
	 */
	private HighSeasCardListener onHighSearCardItemClickListener;

	public HighSeasAdapter(Context context,
			CustomizableListViewJsonEntity clvjEntity) {
		this.context = context;
		this.clvjEntity = clvjEntity;
		this.fiveDP = DensityUtils.dp2px(context, 5);
		this.tenDP = DensityUtils.dp2px(context, 10);
		this.zeroPointFiveDP = DensityUtils.dp2px(context, 0.5f);
		this.twoDP = DensityUtils.dp2px(context, 2f);

	}

	public HighSeasAdapter(Context context,
			CustomizableListViewJsonEntity clvjEntity, HighSeasCardListener onHighSearCardItemClickListener) {
		this(context, clvjEntity);
		this.onHighSearCardItemClickListener = onHighSearCardItemClickListener;
	}

	public void setNewData(List<Map<String, String>> newDataArray) {
		this.clvjEntity.setDataList(newDataArray);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// An empty data list gives zero rows. A null list from getDataList would throw here.
		return clvjEntity.getDataList().size();
	}

	@Override
	public Object getItem(int position) {
		return clvjEntity.getDataList().get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across setNewData.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// convertView is never reused, so each call builds a full new view tree. The card sits
		// inside this outer RelativeLayout so that its RelativeLayout params and side margins take
		// effect.
		RelativeLayout relativeLayout = new RelativeLayout(context);

		RelativeLayout cardLayout = new RelativeLayout(context);
		// Generated ids are needed because the RelativeLayout rules below refer to sibling views
		// by id.
		cardLayout.setId(ViewIdGenerator.generateId());

		cardLayout.setPadding(tenDP, fiveDP, tenDP, fiveDP);
		RelativeLayout.LayoutParams cardLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		cardLayoutParams.leftMargin = tenDP;
		cardLayoutParams.rightMargin = tenDP;
		cardLayout.setLayoutParams(cardLayoutParams);
		cardLayout
				.setBackgroundResource(R.drawable.high_sears_fragmnt_list_item_bg);

		CustomizableLayoutSection section = clvjEntity.getSection();

		@SuppressWarnings("unchecked")
		final Map<String, String> rowDataMap = (Map<String, String>) getItem(position);

		// Both values are captured as finals for the click listeners. A missing key passes null on
		// to the listener.
		final String accountId = rowDataMap.get("accountId");

		final String applyStatus = rowDataMap.get("applyStatus-value");

		RelativeLayout fieldsLayout = new RelativeLayout(context);
		fieldsLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onHighSearCardItemClickListener != null) {
					onHighSearCardItemClickListener.onCardClick(accountId,
							applyStatus);
				}
			}
		});

		fieldsLayout.setId(ViewIdGenerator.generateId());
		fieldsLayout.setPadding(tenDP, fiveDP, tenDP, fiveDP);

		boolean isFirst = true;
		String showValue = "";
		Cell cell;
		int aboveId = -1;
		int rowId = -1;
		// An empty or missing applyStatus-value marks the account as unclaimed. This flag picks
		// the status tag text and whether the bottom-left action is claim or free.
		boolean isNoClaimed = TextUtils.isEmpty(rowDataMap
				.get("applyStatus-value"));
		// Cells are walked in row order. The first readable cell becomes the title line, and each
		// later readable cell becomes a label/value line placed below the previous one through
		// aboveId. An unreadable cell skips the rest of its row only, because break leaves just
		// the inner loop. Example: readable cells A, B, C give title A, then B below A, then C
		// below B.
		for (Row row : section.getRows()) {
			List<Cell> cellsList = row.getCells();
			for (int i = 0; i < cellsList.size(); i++) {
				cell = cellsList.get(i);
				if (cell.isReadable()) {
					showValue = buildShowValue(rowDataMap, cell);
					if (isFirst) {
						isFirst = false;
						RelativeLayout singleRowLayout = new RelativeLayout(
								context);
						singleRowLayout.setId(ViewIdGenerator.generateId());
						TextView titleField = new TextView(context);
						titleField.setId(ViewIdGenerator.generateId());
						titleField.setText(showValue);
						titleField.setGravity(Gravity.LEFT);
						titleField.setSingleLine();
						titleField.setTextColor(context.getResources()
								.getColor(R.color.black));
						titleField.setTextSize(16);
						titleField.setEllipsize(TruncateAt.END);

						TextView myRow = new TextView(context);
						myRow.setId(ViewIdGenerator.generateId());
						myRow.setTextSize(12);
						if (isNoClaimed) {
							myRow.setText(LocaleStrings
									.getString("notClaimed"));
						} else {
							myRow.setText(LocaleStrings.getString("haveClaimed"));
						}
						myRow.setGravity(Gravity.CENTER);
						myRow.setTextColor(context.getResources().getColor(
								R.color.second_dark_gray));
						LayoutParams params1 = new LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						// Keeping the title left of the status tag lets a long single-line title
						// end in an ellipsis instead of running under the tag.
						params1.addRule(RelativeLayout.LEFT_OF, myRow.getId());
						titleField.setLayoutParams(params1);

						LayoutParams params2 = new LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						params2.addRule(RelativeLayout.ALIGN_BOTTOM,
								titleField.getId());
						params2.addRule(RelativeLayout.ALIGN_TOP,
								titleField.getId());
						params2.addRule(RelativeLayout.ALIGN_BASELINE,
								titleField.getId());
						myRow.setLayoutParams(params2);

						singleRowLayout.addView(titleField);
						singleRowLayout.addView(myRow);
						fieldsLayout.addView(singleRowLayout);

						aboveId = singleRowLayout.getId();
						// The title cell gets no label/value line of its own.
						continue;
					}
					LinearLayout innerLinearLayout = new LinearLayout(context);
					innerLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
					rowId = ViewIdGenerator.generateId();
					innerLinearLayout.setId(rowId);
					RelativeLayout.LayoutParams linearLayoutParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					if (aboveId != -1) { // 当第一指定aboveId不等于-1的时候。
						linearLayoutParams.addRule(RelativeLayout.BELOW,
								aboveId);
						linearLayoutParams.topMargin = fiveDP; // 每一行的margin
																// ，只要第二行开始及以上的行，都有margin
					}
					innerLinearLayout.setLayoutParams(linearLayoutParams);

					// Both children ask for the full width, so the weights split the shortfall. On
					// a width W the label gets about W/3 and the value about 2W/3, before the
					// value's left margin.
					LinearLayout.LayoutParams fieldNameParams = new LinearLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT, 2.0f);
					TextView fieldNameTV = new TextView(context);
					fieldNameTV.setTextColor(context.getResources().getColor(
							R.color.second_dark_gray));
					fieldNameTV.setTextSize(15);
					fieldNameTV.setText(cell.getLabel());
					fieldNameTV.setLayoutParams(fieldNameParams);

					innerLinearLayout.addView(fieldNameTV);

					LinearLayout.LayoutParams fieldValueParams = new LinearLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT, 1.0f);
					fieldValueParams.leftMargin = fiveDP;

					// The type is compared without case. Picture and signature share the photo
					// grid, attachment gets a file list, and every other type shows the formatted
					// text right-aligned.
					if ("picture".equalsIgnoreCase(cell.getType())
							|| "signature".equalsIgnoreCase(cell.getType())) {
						View fieldValueTV = buildPictureFieldValueTV(
								rowDataMap, cell);
						fieldValueTV.setLayoutParams(fieldValueParams);
						innerLinearLayout.addView(fieldValueTV);
					} else if ("attachment".equalsIgnoreCase(cell.getType())) {
						View fieldValueAttach = buildAttachmentFieldValueTV(
								rowDataMap, cell);
						fieldValueAttach.setLayoutParams(fieldValueParams);
						innerLinearLayout.addView(fieldValueAttach);
					} else {
						TextView fieldValueTV = new TextView(context);
						fieldValueTV.setTextSize(15);
						fieldValueTV.setGravity(Gravity.RIGHT);
						fieldValueTV.setText(showValue);
						fieldValueTV.setLayoutParams(fieldValueParams);
						innerLinearLayout.addView(fieldValueTV);
					}

					fieldsLayout.addView(innerLinearLayout);

					aboveId = rowId;
				} else {
					break;
				}
			}
		}

		cardLayout.addView(fieldsLayout);

		View lineView1 = new View(context);
		lineView1.setId(ViewIdGenerator.generateId());
		RelativeLayout.LayoutParams lineView1Params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, zeroPointFiveDP);
		lineView1.setBackgroundColor(Color.parseColor("#CED0CF"));
		lineView1Params.leftMargin = tenDP;
		lineView1Params.rightMargin = tenDP;
		lineView1Params.topMargin = fiveDP;
		lineView1.setLayoutParams(lineView1Params);
		// Adding the rule after setLayoutParams still works because the view holds this same
		// params object.
		lineView1Params.addRule(RelativeLayout.BELOW, fieldsLayout.getId());

		cardLayout.addView(lineView1);

		// A vertical divider between the two actions. Its params are set further down, once
		// myTransAccount has an id it can align to.
		View lineView2 = new View(context);
		lineView2.setId(ViewIdGenerator.generateId());
		lineView2.setBackgroundColor(Color.parseColor("#CED0CF"));

		cardLayout.addView(lineView2);

		TextView myTransAccount = new TextView(context);
		LayoutParams accountOpearateParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		accountOpearateParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		accountOpearateParams.addRule(RelativeLayout.CENTER_VERTICAL);
		accountOpearateParams.addRule(RelativeLayout.BELOW, lineView1.getId());
		// The divider is centered horizontally, so the transfer action takes the right half and
		// claim/free takes the left half of the bar.
		accountOpearateParams.addRule(RelativeLayout.RIGHT_OF, lineView2.getId());

		myTransAccount.setId(ViewIdGenerator.generateId());
		accountOpearateParams.topMargin = twoDP;
		accountOpearateParams.bottomMargin = twoDP;
		accountOpearateParams.rightMargin = tenDP;
		myTransAccount.setPadding(0, fiveDP, 0, fiveDP);
		myTransAccount.setTextSize(14);
		myTransAccount.setText(LocaleStrings
				.getString("assignShareType_transAccount"));
		myTransAccount.setTextColor(context.getResources().getColor(
				R.color.home_blue));
		myTransAccount.setGravity(Gravity.CENTER);
		myTransAccount.setLayoutParams(accountOpearateParams);

		cardLayout.addView(myTransAccount);

		myTransAccount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onHighSearCardItemClickListener != null) {
					onHighSearCardItemClickListener.onTransferClick(accountId);
				}
			}
		});

		RelativeLayout.LayoutParams lineView2Params = new RelativeLayout.LayoutParams(
				zeroPointFiveDP, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lineView2Params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lineView2Params.topMargin = twoDP;
		lineView2Params.bottomMargin = twoDP;
		// Aligning top and bottom with the transfer text makes the divider exactly as tall as that
		// button.
		lineView2Params.addRule(RelativeLayout.ALIGN_TOP, myTransAccount.getId());
		lineView2Params.addRule(RelativeLayout.ALIGN_BOTTOM, myTransAccount.getId());
		lineView2.setLayoutParams(lineView2Params);

		TextView claimOrfreeAccount = new TextView(context);
		claimOrfreeAccount.setPadding(0, fiveDP, 0, fiveDP);
		claimOrfreeAccount.setGravity(Gravity.CENTER);
		claimOrfreeAccount.setTextSize(14);
		claimOrfreeAccount.setTextColor(context.getResources().getColor(
				R.color.home_blue));
		// An unclaimed account offers "claim"; a claimed one offers "free".
		if (isNoClaimed) {
			claimOrfreeAccount.setText(LocaleStrings.getString("claim"));
			claimOrfreeAccount.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onHighSearCardItemClickListener != null) {
						onHighSearCardItemClickListener.onClaimClick(accountId);
					}
				}
			});
		} else {
			claimOrfreeAccount.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onHighSearCardItemClickListener != null) {
						onHighSearCardItemClickListener.onFreeClick(accountId);
					}
				}
			});
			claimOrfreeAccount.setText(LocaleStrings.getString("freed"));
		}

		cardLayout.addView(claimOrfreeAccount);

		RelativeLayout.LayoutParams claimOrfreeAccountParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		claimOrfreeAccountParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		claimOrfreeAccountParams.addRule(RelativeLayout.ALIGN_TOP,
				myTransAccount.getId());
		claimOrfreeAccountParams.addRule(RelativeLayout.ALIGN_BOTTOM,
				myTransAccount.getId());
		// Sharing the transfer text's top and bottom keeps both actions on one line, with
		// claim/free kept left of the divider.
		claimOrfreeAccountParams.addRule(RelativeLayout.LEFT_OF, lineView2.getId());
		claimOrfreeAccountParams.leftMargin = tenDP;
		claimOrfreeAccount.setLayoutParams(claimOrfreeAccountParams);

		relativeLayout.addView(cardLayout);

		return relativeLayout;
	}

	/**
	 * A non-blank "<name>-dValue" display value is used as is. Otherwise the raw "<name>" value is
	 * used, with per-type formatting. The result can be null when neither key exists, and setText
	 * then shows empty text.
	 */
	private String buildShowValue(Map<String, String> rowDataMap, Cell cell) {
		// 为了获取dValue 给其赋值给showValue的时候也要进行一些初步的处理。
		String showValue;
		showValue = rowDataMap.get(cell.getName() + "-dValue");
		if (showValue == null || "".equals(showValue.trim())) {
			showValue = rowDataMap.get(cell.getName());
			if ("date".equalsIgnoreCase(cell.getType())) {
				if (showValue == null || "".equals(showValue.trim())) {

				} else {
					// A value that already contains "-" is taken as formatted text and kept. Any
					// other value is parsed as epoch milliseconds, and non-numeric text throws
					// NumberFormatException.
					if (showValue.indexOf("-") == -1) {
						Date myDate = new Date(Long.valueOf(showValue));
						showValue = DATE_FORMAT.format(myDate);
					}

				}
			} else if ("datetime".equalsIgnoreCase(cell.getType())) {

				if (showValue == null || "".equals(showValue.trim())) {

				} else {
					if (showValue.indexOf("-") == -1) {
						Date myDate = new Date(Long.valueOf(showValue));
						showValue = DATE_TIME_FORMAT.format(myDate);
					}

				}
			} else if ("location".equalsIgnoreCase(cell.getType())) {
				if (showValue == null || "".equals(showValue.trim())) {

				} else {
					// split takes a regular expression. Only the text before the first separator
					// is shown.
					String[] locationContent = showValue
							.split(FileDownloader.LOCATION_SEPARATOR);
					showValue = locationContent[0];
				}
			}
		}
		return showValue;
	}

	private View buildAttachmentFieldValueTV(Map<String, String> rowDataMap,
			Cell cell) {
		LinearLayout attachLL = new LinearLayout(context);
		RelativeLayout.LayoutParams attachLLParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		attachLLParams.leftMargin = 10;
		attachLLParams.rightMargin = 10;
		attachLLParams.topMargin = DensityUtils.dp2px(context, 5);
		attachLL.setLayoutParams(attachLLParams);
		attachLL.setOrientation(LinearLayout.VERTICAL);

		String attachString = rowDataMap.get(cell.getName());
		// A null or blank value leaves an empty vertical list.
		if (attachString != null && !"".equals(attachString.trim())) {
			String[] attach = attachString
					.split(FileDownloader.ATTACH_SEPARATOR);
			// Sizes are read from "<name>-size" and must line up one-to-one with the attachment
			// list. A missing size entry leaves the sizes unset. A shorter list or a
			// non-numeric size throws in showMultipleAttach.
			String attachSize = rowDataMap.get(cell.getName() + "-size");
			// Sizes are split with the same separator so that index i of both arrays refers to the
			// same attachment.
			String[] attachmentSize = attachSize == null ? null : attachSize
					.split(FileDownloader.ATTACH_SEPARATOR);
			showMultipleAttach(attach, attachmentSize, attachLL);
		}

		return attachLL;
	}

	/**
	 * 显示附件列表
	 * 
	 * @param attach
	 *            附件路径
	 */
	private void showMultipleAttach(String[] attach, String[] attachmentSize,
			LinearLayout attachLL) {

		if (attachLL != null) {
			// Clearing first keeps a repeated call from stacking duplicate entries.
			attachLL.removeAllViews();
		}

		for (int i = 0; i < attach.length; i++) {
			AttachView attachView = new AttachView(context);
			attachView.setAttachUrl(attach[i]);
			if (attachmentSize != null) {
				attachView.setFileSize(Long.parseLong(attachmentSize[i]));
			}
			attachView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AttachView attV = (AttachView) v;
					// The URL is read back from the tapped view, so the listener needs no captured
					// loop index.
					setDownLoadAccessory(attV.getAttachUrl());
				}
			});
			attachLL.addView(attachView);
		}
	}

	/**
	 * 用于下载附件
	 * 
	 * @param attachUrl
	 *            附件路径
	 */

	private void setDownLoadAccessory(String attachUrl) {
		// Only the success callback acts: the stored file is handed to FileOpener with isManual
		// true. The failure and progress callbacks have empty bodies.
		FileDownloader.download(context, attachUrl, "tempAttachment", null,
				new DownloadSuccessCallback() {

					@Override
					public void onSuccess(byte[] fileData, String fileStorePath) {
						selectFileOpenMode(fileStorePath, true);
					}
				}, new DownloadFailureCallback() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {

					}
				}, new DownloadProgressCallback() {

					@Override
					public void onProgress(int bytesWritten, int totalSize) {

					}
				}, false, null);
	}

	/**
	 * 打开相应类型的文件
	 */
	private void selectFileOpenMode(String filePath, boolean isManual) {
		// A new FileOpener is made for each open, and no state is kept between files.
		FileOpener fileOpener = new FileOpener(context);
		fileOpener.openFile(context, filePath, isManual);
	}

	private View buildPictureFieldValueTV(Map<String, String> rowDataMap,
			Cell cell) {
		RelativeLayout.LayoutParams photoGVParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		photoGVParams.leftMargin = 10;
		photoGVParams.rightMargin = 10;
		photoGVParams.topMargin = DensityUtils.dp2px(context, 10);
		NoScrollGridView photoGV = new NoScrollGridView(context);
		// Thumbnails are laid out three per row with 5dp gaps. NoScrollGridView is used because
		// the grid sits inside a list row.
		photoGV.setNumColumns(3);
		photoGV.setHorizontalSpacing(DensityUtils.dp2px(context, 5));
		photoGV.setVerticalSpacing(DensityUtils.dp2px(context, 5));
		photoGV.setLayoutParams(photoGVParams);

		String pictures = rowDataMap.get(cell.getName());
		if (pictures != null && !"".equals(pictures.trim())) {
			String[] photoUrls = pictures
					.split(FileDownloader.PHOTO_SEPARATOR);
			showMultiplePhoto(photoUrls, photoGV);
		}

		return photoGV;
	}

	/**
	 * 显示图片列表
	 * 
	 * @param photoUrls
	 *            图片路径
	 */
	private void showMultiplePhoto(final String[] photoUrls, GridView photoGV) {
		photoGV.setAdapter(new EventListPhotoGridViewAdapter(context, photoUrls));

		photoGV.setOnItemClickListener(new OnItemClickListener() {
			/**
			 * 方法说明：convertView 为当前正在显示的View
			 */
			public void onItemClick(AdapterView<?> mAdapterView,
					final View convertView, int itemTag, long id) {

				Intent intent = new Intent(context,
						EventBigImgsActivity.class);
				// The tapped index and the full URL array are passed along so that the gallery can
				// start at that photo and page through the rest.
				intent.putExtra("position", itemTag);
				intent.putExtra("photoUrls", photoUrls);
				context.startActivity(intent);
			}
		});
	}

	/**
	 * onCardClick receives the raw applyStatus-value, which may be null or empty for unclaimed
	 * accounts.
	 */
	public interface HighSeasCardListener {
		void onCardClick(String accountId, String applyStatue);

		void onClaimClick(String accountId);

		void onTransferClick(String accountId);

		void onFreeClick(String accountId);
	}
}
