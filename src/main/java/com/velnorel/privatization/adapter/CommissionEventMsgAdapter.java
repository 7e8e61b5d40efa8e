/*
 * Binds a list of push-message items into list rows of two kinds. Ordinary messages show sender,
 * time, content and a colored type badge, while audit-flow messages also get a panel built at bind
 * time from the JSON carried in the item. getItemViewType picks the kind, and getView inflates or
 * reuses the matching layout and holder. getViewByAuditFlow assembles the audit-flow panel from
 * the parsed section's rows and cells through the build* helpers. Picture cells open a full-screen
 * image activity, and attachment cells download the file and pass it to FileOpener.
 */
package com.velnorel.privatization.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.d.a.r;
import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.crm.event.EventBigImgsActivity;
import com.velnorel.privatization.layout.components.customizable.Cell;
import com.velnorel.privatization.layout.components.customizable.CustomizableLayoutSection;
import com.velnorel.privatization.layout.components.customizable.Row;
import com.velnorel.privatization.model.CustomizableListViewJsonEntity;
import com.velnorel.privatization.model.pushchat.MessageNotifyEntityItem;
import com.velnorel.privatization.utils.DensityUtils;
import com.velnorel.privatization.utils.FileOpener;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.NoScrollGridView;
import com.velnorel.privatization.utils.DownloadFailureCallback;
import com.velnorel.privatization.utils.DownloadProgressCallback;
import com.velnorel.privatization.utils.DownloadSuccessCallback;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.ImageLoader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.view.ViewIdGenerator;
import com.velnorel.privatization.widget.multimedia.AttachView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class CommissionEventMsgAdapter extends BaseAdapter {

	/**
	 * Shared formatters used by buildFieldValueTV for date and datetime cells holding epoch
	 * milliseconds; they use the default locale and time zone.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd");

	private static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");

	/**
	 * Tag put on the hidden TextView that carries the record's primary key value inside each
	 * audit-flow panel, so code holding the panel can find the id by tag.
	 */
	public static final String LISTVIEW_ID_FIELD_TAG = "listview_id_field_tag";

	/**
	 * Backing list; the adapter keeps the list object it is given, so load appends into that same
	 * object.
	 */
	private List<MessageNotifyEntityItem> _list;

	/**
	 * Badge colors read from a resource array; showTypeValue indexes it with values from 0 to 10,
	 * so the array needs at least 11 entries.
	 */
	private String[] colors;

	private Context _context;

	public CommissionEventMsgAdapter(Context context, List<MessageNotifyEntityItem> list) {
		_context = context;
		_list = list;
		colors = context.getResources().getStringArray(R.array.random_color_array);
	}

	@Override
	public int getCount() {
		// A null list is reported as empty, so refresh(null) yields no rows instead of failing
		// here.
		return _list == null ? 0 : _list.size();
	}

	public void load(List<MessageNotifyEntityItem> list)
	{
		// Appends a further page; _list must be non-null at this point, so refresh(null) followed
		// by load would throw.
		_list.addAll(list);
		this.notifyDataSetChanged();
	}
	public void refresh(List<MessageNotifyEntityItem> list)
	{
		// Replaces the reference rather than copying, so later changes the caller makes to that
		// list show up after the next notify.
		_list=list;
		this.notifyDataSetChanged();
	}
	@Override
	public Object getItem(int position) {
		return _list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Two layouts are used, so the list passes getView only recycled views of the same type and
	 * the tag casts in getView match.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		MessageNotifyEntityItem item = _list.get(position);
		// Type 0 needs both the audit_flow message type and non-null audit data; an audit_flow
		// item without data falls back to the plain layout.
		boolean isAuditFlow = "audit_flow".equals(item.getMsgType()) && item.getAuditFlowData() != null
				&& !"".equals(item.getMsgType());
		return isAuditFlow ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		// Only one holder is set per call, chosen by the view type, and the other stays null.
		EventItemHolder holder = null;
		AuditFlowHolder holder2 = null;

		MessageNotifyEntityItem innerItem = _list.get(position);

		int type = getItemViewType(position);

		if (convertView == null) {
			if(type==0){
				convertView=LayoutInflater.from(_context).inflate(R.layout.commission_event_listview_audit_flow_item, parent, false);
				holder2 = new AuditFlowHolder();
				holder2.contentView = (TextView) convertView.findViewById(R.id.commission_event_listview_audit_flow_item_content);
				holder2.typeView = (TextView) convertView.findViewById(R.id.commission_event_listview_audit_flow_item_type_content);
				holder2.relatedContainer = (RelativeLayout) convertView.findViewById(R.id.commission_event_listview_audit_flow_item_related_content);
				convertView.setTag(holder2);
			}else{
				convertView=LayoutInflater.from(_context).inflate(R.layout.commission_event_listview_item, parent, false);
				holder = new EventItemHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.commission_event_listview_item_name_tv);
				holder.timeView = (TextView) convertView.findViewById(R.id.commission_event_listview_item_time_tv);
				holder.contentView = (TextView) convertView.findViewById(R.id.commission_event_listview_item_content_tv);
				holder.typeView = (TextView) convertView.findViewById(R.id.commission_event_listview_item_type_tv);
				convertView.setTag(holder);
			}

		} else {
			if(type==0){
				holder2 = (AuditFlowHolder) convertView.getTag();
			}else{
				holder = (EventItemHolder) convertView.getTag();
			}

		}

		// set data
		if(type==0){
			showTypeValue(holder2.typeView, innerItem);
			holder2.contentView.setText(innerItem.getContent());
			// The related panel is rebuilt and its JSON parsed again on every bind, because a
			// recycled row may still hold the panel of another item.
			holder2.relatedContainer.removeAllViews();
			holder2.relatedContainer.addView(getViewByAuditFlow(position, convertView, parent));
		}else{
			holder.nameView.setText(innerItem.getSender());
			// getTime is taken as epoch milliseconds and shown with seconds, unlike the datetime
			// cells, which stop at minutes.
			holder.timeView.setText(new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss").format(new Date(innerItem
					.getTime())));
			holder.contentView.setText(innerItem.getContent());
			showTypeValue(holder.typeView, innerItem);
		}


		return convertView;
	}



	/**
	 * Sets the badge text from the message type, the content's bracketed marker and the entity
	 * label, then tints the badge background with a color picked from the label's first character.
	 */
	private void showTypeValue(TextView typeTV, MessageNotifyEntityItem item) {
		String msgType = item.getMsgType();

		String typeValue = item.getContent();

		String colorStr;
		String typeStr="";
		String approvalTypeStr = item.getEntityLabel();
		int colorItem =0;

		// audit_flow uses the label as is, approval strips the 审批 word from it, and both get the
		// same -待审批 suffix.
		if ("audit_flow".equals(msgType)) {
			typeStr += approvalTypeStr + "-待审批";

		} else if ("approval".equals(msgType)) {
			typeStr += approvalTypeStr.replace("审批", "") + "-待审批";

		} else if ("new_fresh".equals(msgType)
				&& typeValue.contains("【日报】")) {
			typeStr = "日报-待评论";

		} else if ("new_fresh".equals(msgType)
				&& typeValue.contains("【周报】")) {
			typeStr = "周报-待评论";

		} else if ("new_fresh".equals(msgType)
				&& typeValue.contains("【月报】")) {
			typeStr = "月报-待评论";

		}else if ("new_fresh".equals(msgType)
				&& typeValue.contains("【投票】")) {
			typeStr = "投票-待投票";
		}else if ("new_fresh".equals(msgType)
				&& typeValue.contains("【问答】")) {
			typeStr = "问答-待回答";
		}else if ("new_fresh".equals(msgType)
				&& typeValue.contains("【公告】")) {
			typeStr = "公告-待查看";
		}
		else if ("new_task".equals(msgType)
				&& typeValue.contains("【任务】")) {
			typeStr = approvalTypeStr+ "-待办";
		}else{
			typeStr = item.getEntityLabel();
		}
		typeTV.setText(typeStr);
		// The hash of a one-character string is its char code, so the result is non-negative and
		// the index runs from 0 to 10; for example, "A" gives 65 % 11 = 10. An empty label uses
		// index 4. The label must be non-null here.
		colorItem = item.getEntityLabel().length() > 0 ? item.getEntityLabel()
				.substring(0, 1).hashCode() % 11 : 4;
		// Expects the badge layout to give the TextView a GradientDrawable background; setColor
		// changes that drawable directly.
		GradientDrawable typeCB = (GradientDrawable) typeTV.getBackground();
		colorStr = colors[colorItem];
		typeCB.setColor(Color.parseColor(colorStr));
	}

	private void showAvatarImg(String imgPath, ImageView imageView) {
		// A non-empty path goes through ImageLoader with default_avatar as both the placeholder
		// and the error image; otherwise the r chain is applied with default_avatar.
		if (imgPath != null && !"".equals(imgPath)) {
			ImageLoader.load(_context, imageView, imgPath,
					R.drawable.default_avatar, R.drawable.default_avatar);
		} else {
			r.a(_context)
					.a(R.drawable.default_avatar)
					.a(R.drawable.default_avatar)
					.b(R.drawable.default_avatar)
					.a(imageView);
		}
	}

	/**
	 * Holds the four text views of the plain row layout so that rebinding skips findViewById.
	 */
	public class EventItemHolder {
		private TextView nameView, timeView, contentView, typeView;

	}

	/**
	 * Holds the views of the audit-flow row layout; relatedContainer receives the generated panel.
	 */
	public class AuditFlowHolder {
		private TextView contentView, typeView;
		private RelativeLayout relatedContainer;

	}

	/**
	 * Builds one RelativeLayout panel: a hidden id holder, then one horizontal LinearLayout per
	 * row stacked with BELOW rules, then a thin separator below the last placed row.
	 */
	private View getViewByAuditFlow(int position, View convertView,
			ViewGroup parent){
		RelativeLayout sectionLayout = new RelativeLayout(_context);

		MessageNotifyEntityItem curItem = _list.get(position);
		// Only the first entry of the data list is shown; with no data every cell value is null,
		// so the rows end up hidden.
		CustomizableListViewJsonEntity cListItem = JsonUtils.fromJson(curItem
				.getAuditFlowData());

		//主鍵列名
		String idName = cListItem.getIdFieldName();
		String entityName=cListItem.getEntityName();

		CustomizableLayoutSection tmpSection=cListItem.getSection();
		boolean isShowFieldName=false;
		// Field labels are shown only when the section flag is exactly the string "true".
		if("true".equals(tmpSection.getIsShowFieldName())){
			isShowFieldName=true;
		}
		Map<String, String> dataMap = new HashMap<String, String>();
		if (cListItem.getDataList() != null && cListItem.getDataList().size() > 0) {
			dataMap = (Map) cListItem.getDataList().get(0);
		}

		//start to add holder frame
		LinearLayout holderLayout=new LinearLayout(_context);
		// hidden holder for the id field
		RelativeLayout idHolderLayout=new RelativeLayout(_context);
		TextView idholderTV=new TextView(_context);
		idholderTV.setTag(LISTVIEW_ID_FIELD_TAG);

		String idValue = dataMap.get(idName) == null ? "": dataMap.get(idName);

		idholderTV.setText(idValue);
		idHolderLayout.addView(idholderTV);
		// The id holder is never visible; it only carries idValue, which is empty when the key is
		// absent.
		holderLayout.setVisibility(View.GONE);
		holderLayout.addView(idHolderLayout);

		//hold rows
		sectionLayout.addView(holderLayout);

		// baseUnit is 1dp in pixels, and the row and cell margins below are multiples of it.
		int totalScale = 1;
		int baseUnit = DensityUtils.dpToPx(_context, totalScale);
		// Holds the id of the last placed row; -1 means no row yet, which makes the next row align
		// to the parent top.
		int bottom=-1;
		for (Row r : tmpSection.getRows()) {
			// Each row gets a fresh id so that the following row can anchor BELOW it.
			int currentId = ViewIdGenerator.generateId();
			boolean isFirstRow=false;
			if(bottom==-1){
				isFirstRow=true;
			}
			LinearLayout newRow = new LinearLayout(_context);
			newRow.setOrientation(LinearLayout.HORIZONTAL);
			newRow.setId(currentId);
			RelativeLayout.LayoutParams rowLayoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			if (isFirstRow) {
				rowLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
			} else {
				rowLayoutParams.addRule(RelativeLayout.BELOW, bottom);
			}
			newRow.setLayoutParams(rowLayoutParams);

			int cellSize=r.getCells().size();
			// In two-cell rows, isFirstCell refers to the first readable cell processed, since it
			// only flips inside the readable branch.
			if(cellSize==2){//fill in 2 cell
				boolean isFirstCell = true;
				boolean isOneEmpty = true;
				boolean enableHidePartOfRow = true;
				for(Cell cell : r.getCells()){
					if(cell.isReadable()){
						// The "-dValue" entry, a display value, wins over the raw field value when
						// it is non-blank.
						String cellValue=dataMap.get(cell.getName() + "-dValue");
						if(cellValue==null||"".equals(cellValue.trim())){
							cellValue=dataMap.get(cell.getName());
						}
						//如果该格的值不为空，标记为至少有一个格的值不为空而不用隐藏改行
						if (cellValue != null && !"".equals(cellValue.trim())) {
							// isOneEmpty clears when the first cell has a value and
							// enableHidePartOfRow clears when the second does; the row is hidden
							// only if neither flag cleared.
							if (isFirstCell) {
								isOneEmpty = false;
							} else {
								enableHidePartOfRow = false;
							}
						}
						// A separator goes before the second cell only when that cell has a value
						// and the first cell is unreadable or also has a value. For example, with
						// first "A" and second blank there is no separator and the row stays
						// visible.
						if (!isFirstCell
								&& (!r.getCells().get(0).isReadable() || !isOneEmpty) && !enableHidePartOfRow) {
							TextView cellSeperator = buildCellSeparator(baseUnit);
							newRow.addView(cellSeperator);
						}
						RelativeLayout cellLayout = new RelativeLayout(_context);
						WindowManager wm = (WindowManager) _context
								.getSystemService(Context.WINDOW_SERVICE);
						int deviceWidth = wm.getDefaultDisplay().getWidth();
						LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
						cellLayout.setLayoutParams(param);
						// 配置列名
						TextView fieldLabel = buildFieldLabelTV(baseUnit, cell,
								isFirstRow);
						if (!isShowFieldName) {
							fieldLabel.setVisibility(View.GONE);
						}
						cellLayout.addView(fieldLabel);
						if (cell.isReadable()) {
							// Picture and signature cells share the photo grid, attachment cells
							// get the attachment list, and every other type is shown as text.
							if ("picture".equalsIgnoreCase(cell.getType())||"signature".equalsIgnoreCase(cell.getType())) {
								View fieldValue = buildPictureFieldValueTV(dataMap, baseUnit, cell, fieldLabel, isFirstRow,isShowFieldName);
								cellLayout.addView(fieldValue);
							} else if ("attachment".equalsIgnoreCase(cell
									.getType())) {
								View fieldValue = buildAttachmentFieldValueTV(
										dataMap, baseUnit, cell, fieldLabel,
										isFirstRow, isShowFieldName);
								cellLayout.addView(fieldValue);
							} else {
								TextView fieldValue = buildFieldValueTV(
										dataMap, baseUnit, cell, fieldLabel,
										isFirstRow);
								cellLayout.addView(fieldValue);
							}
						} else {
							TextView fieldValue = buildFieldValueTV((Map)dataMap,
									baseUnit, cell, fieldLabel, isFirstRow);
							cellLayout.addView(fieldValue);
						}
						newRow.addView(cellLayout);
						isFirstCell = false;
					}
				}
				if (isOneEmpty && enableHidePartOfRow) {
					newRow.setVisibility(View.GONE);
				}
				// The row is added even when hidden, so its id stays in the layout for the next
				// row's BELOW rule.
				sectionLayout.addView(newRow);

			}else if(cellSize==1) {//fill in single cell
				Cell cell=r.getCells().get(0);
				// An unreadable single cell skips the row entirely; continue also skips the bottom
				// update, so the next row anchors below the last placed row.
				if(cell.isReadable()){
					RelativeLayout cellLayout = new RelativeLayout(_context);
					LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT, 1);
					cellLayout.setLayoutParams(param);
					// 配置列名
					TextView fieldLabel = buildFieldLabelTV(baseUnit, cell,
							isFirstRow);
					if (!isShowFieldName) {
						fieldLabel.setVisibility(View.GONE);
					}
					cellLayout.addView(fieldLabel);
					if (cell.isReadable()) {
						if ("picture".equalsIgnoreCase(cell.getType())||"signature".equalsIgnoreCase(cell.getType())) {
							View fieldValue = buildPictureFieldValueTV(dataMap, baseUnit, cell, fieldLabel, isFirstRow,isShowFieldName);
							cellLayout.addView(fieldValue);
						} else if ("attachment".equalsIgnoreCase(cell
								.getType())) {
							View fieldValue = buildAttachmentFieldValueTV(
									dataMap, baseUnit, cell, fieldLabel,
									isFirstRow, isShowFieldName);
							cellLayout.addView(fieldValue);
						} else {
							TextView fieldValue = buildFieldValueTV(
									dataMap, baseUnit, cell, fieldLabel,
									isFirstRow);
							cellLayout.addView(fieldValue);
						}
					} else {
						TextView fieldValue = buildFieldValueTV((Map)dataMap,
								baseUnit, cell, fieldLabel, isFirstRow);
						cellLayout.addView(fieldValue);
					}
					newRow.addView(cellLayout);
					// Same lookup as in two-cell rows: when both the display value and the raw
					// value are blank, the row is hidden.
					String cellValue = dataMap.get(cell.getName() + "-dValue");
					if (cellValue == null || "".equals(cellValue.trim())) {
						cellValue = dataMap.get(cell.getName());
					}
					if (cellValue == null || "".equals(cellValue.trim())) {
						newRow.setVisibility(View.GONE);
					}
					sectionLayout.addView(newRow);
				}else {
					continue;
				}
			}
			bottom=currentId;
		}

		// The separator is 0.5dp high, and because that height is passed as baseUnit, its margins
		// scale with 0.5dp instead of 1dp.
		TextView sectionSeperator = buildSectionSeparator(DensityUtils.dpToPx(
				_context, (float) 0.5), bottom);
		sectionLayout.addView(sectionSeperator);
		return sectionLayout;
	}




	/**
	 * 用于标记列的右方分割线
	 */
	private TextView buildCellSeparator(int baseUnit) {
		// Builds a 1dp-wide vertical line at full row height, centered, drawn between the two
		// cells of a row.
		TextView cellSeparator = new TextView(_context);
		LinearLayout.LayoutParams cellSeparatorParams = new LinearLayout.LayoutParams(
				1 * baseUnit, LinearLayout.LayoutParams.MATCH_PARENT);
		cellSeparatorParams.setMargins(6 * baseUnit, 4 * baseUnit,
				4 * baseUnit, 2 * baseUnit);
		cellSeparatorParams.gravity = Gravity.CENTER;
		cellSeparator.setLayoutParams(cellSeparatorParams);
		cellSeparator.setBackgroundColor(0xFFB1B2B3);
		return cellSeparator;
	}

	/**
	 * 用于标记行之间的分割线
	 */
	private TextView buildSectionSeparator(int baseUnit, int bottom) {
		TextView sectionSeparator = new TextView(_context);
		RelativeLayout.LayoutParams sectionSeparatorParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, baseUnit);
		// With no row placed the separator sits at the panel bottom; otherwise it sits just below
		// the last row.
		if (bottom == -1) {
			sectionSeparatorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
					-1);
		} else {
			sectionSeparatorParams.addRule(RelativeLayout.BELOW, bottom);
		}
		sectionSeparatorParams.setMargins(4 * baseUnit, 20 * baseUnit,
				2 * baseUnit, 20 * baseUnit);
		sectionSeparator.setLayoutParams(sectionSeparatorParams);
		sectionSeparator.setBackgroundColor(0xFFD1D2D3);
		return sectionSeparator;
	}

	/**
	 * 建立列名标签
	 */
	private TextView buildFieldLabelTV(int baseUnit, Cell cell,
			boolean isFirstRow) {
		TextView fieldLabel = new TextView(_context);
		// The label gets a generated id because the value views are placed RIGHT_OF and ALIGN_TOP
		// against it.
		fieldLabel.setId(ViewIdGenerator.generateId());
		fieldLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		fieldLabel.setTextColor(Color.parseColor("#7A666666"));
		fieldLabel.setText(cell.getLabel());
		RelativeLayout.LayoutParams cellNameParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		cellNameParams.setMargins(4 * baseUnit, 2 * baseUnit, 2 * baseUnit,
				2 * baseUnit);
		fieldLabel.setLayoutParams(cellNameParams);
		return fieldLabel;
	}

	/**
	 * 建立字符串属性值的显示标签
	 */
	private TextView buildFieldValueTV(Map<String, String> dataMap,
			int baseUnit, Cell cell, TextView fieldLabel, boolean isFirstRow) {
		TextView fieldValue = new TextView(_context);
		fieldValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		fieldValue.setTextColor(_context.getResources().getColor(
				R.color.gray));
		// A non-blank display value is shown as is, skipping all the type formatting below.
		String cellValue=dataMap.get(cell.getName() + "-dValue");
		if(cellValue==null||"".equals(cellValue.trim())){
			cellValue=dataMap.get(cell.getName());
			if ("date".equalsIgnoreCase(cell.getType())) {
				// Values containing '-' are taken as already formatted; others are parsed as epoch
				// milliseconds, so "86400000" shows 1970-01-02 in a UTC zone. A non-numeric value
				// without '-' throws NumberFormatException.
				if (cellValue == null || "".equals(cellValue.trim())
						|| cellValue.indexOf("-") != -1) {
					fieldValue.setText(cellValue);
				} else {
					Date date = new Date(Long.valueOf(cellValue));
					fieldValue.setText(DATE_FORMAT.format(date));
				}
			} else if ("datetime".equalsIgnoreCase(cell.getType())) {
				if (cellValue == null || "".equals(cellValue.trim())
						|| cellValue.indexOf("-") != -1) {
					fieldValue.setText(cellValue);
				} else {
					Date date = new Date(Long.valueOf(cellValue));
					fieldValue.setText(DATE_TIME_FORMAT.format(date));
				}
			} else if ("location".equalsIgnoreCase(cell.getType())) {
				if (cellValue == null || "".equals(cellValue.trim())) {
					fieldValue.setText(cellValue);
				} else {
					// Only the part before the location separator is shown.
					String address = cellValue.split(FileDownloader.LOCATION_SEPARATOR)[0];
					fieldValue.setText(address);
				}
			} else if ("textarea".equalsIgnoreCase(cell.getType())) {
				// Long text is cut to three lines with an ellipsis at the end.
				fieldValue.setMaxLines(3);
				fieldValue.setEllipsize(TextUtils.TruncateAt.END);
				fieldValue.setText(cellValue);
			} else {
				fieldValue.setText(cellValue);
			}
		}else{
			fieldValue.setText(cellValue);
		}

		// readable
		if (!cell.isReadable()) {
			fieldValue.setText(LocaleStrings
					.getString("noVisibleWithinThePermission"));
		}
		RelativeLayout.LayoutParams cellValueParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		cellValueParams.addRule(RelativeLayout.RIGHT_OF, fieldLabel.getId());
		cellValueParams.addRule(RelativeLayout.ALIGN_TOP, fieldLabel.getId());
		cellValueParams.setMargins(6 * baseUnit, 2 * baseUnit, 2 * baseUnit,
				2 * baseUnit);
		fieldValue.setLayoutParams(cellValueParams);
		return fieldValue;
	}

	/**
	 * 建立附件属性值的显示区域
	 */
	private View buildAttachmentFieldValueTV(Map<String, String> dataMap,
			int baseUnit, Cell cell, TextView fieldLabel, boolean isFirstRow,
			boolean isShowFieldName) {
		LinearLayout holderLayout = new LinearLayout(_context);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The side margins are raw pixels, while the top margin is converted from dp.
		param.leftMargin = (10);
		param.rightMargin = (10);
		param.topMargin = DensityUtils.dpToPx(_context, 5);
		holderLayout.setLayoutParams(param);
		holderLayout.setOrientation(LinearLayout.VERTICAL);

		String attachString = dataMap.get(cell.getName());
		if (attachString != null && !"".equals(attachString.trim())) {
			String[] attachArray = attachString
					.split(FileDownloader.ATTACHMENT_SEPARATOR);
			// The "-size" entry must exist and list at least as many sizes as there are
			// attachments, matched by index; a missing entry throws NullPointerException.
			String[] attachSizes = dataMap.get(cell.getName() + "-size").split(
					FileDownloader.ATTACHMENT_SEPARATOR);
			showMultipleAttach(attachArray, attachSizes, holderLayout);
		}
		// When labels are shown, the layout params are replaced so the list sits right of the
		// label with 1dp margins, which drops the earlier top margin and full width.
		if (isShowFieldName) {
			RelativeLayout.LayoutParams cellValueParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			cellValueParams.addRule(RelativeLayout.RIGHT_OF, fieldLabel.getId());
			cellValueParams.setMargins(6 * baseUnit, 1 * baseUnit, 1 * baseUnit,
					1 * baseUnit);
			holderLayout.setLayoutParams(cellValueParams);
		}
		return holderLayout;
	}

	private void showMultipleAttach(String[] attachArray, String[] attachSizes,
			LinearLayout holderLayout) {
		if (holderLayout != null) {
			// Clears any views already in the holder before adding one AttachView per URL.
			holderLayout.removeAllViews();
		}

		for (int index = 0; index < attachArray.length; index++) {
			AttachView attachView = new AttachView(_context);
			attachView.setAttachUrl(attachArray[index]);
			// Each size must parse as a long, or the loop stops with NumberFormatException.
			attachView.setFileSize(Long.parseLong(attachSizes[index]));
			attachView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AttachView curAttachView = (AttachView) v;
					// The URL is read back from the clicked view, so each listener serves its own
					// attachment without capturing the loop index.
					setDownLoadAccessory(curAttachView.getAttachUrl());
				}
			});
			holderLayout.addView(attachView);
		}
	}

	private void setDownLoadAccessory(String url) {
		// The failure and progress callbacks have empty bodies, so only a successful download
		// leads to any action: opening the file.
		FileDownloader.downloadFile(_context, url, "tempAttachment", null,
				new DownloadSuccessCallback() {

					@Override
					public void onSuccess(byte[] binaryData, String filePath) {
						// hasOpenFiles is passed as true for every download started from this
						// adapter.
						selectFileOpenMode(filePath, true);
					}

				}, new DownloadFailureCallback() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] binaryData, Throwable error) {

					}
				}, new DownloadProgressCallback() {
					@Override
					public void onProgress(int bytesWritten, int totalSize) {

					}
				}, false, null);
	}

	/**
	 * 打开下载的文件
	 */
	private void selectFileOpenMode(String filePath, boolean hasOpenFiles) {
		FileOpener fileOpener = new FileOpener(_context);
		fileOpener.open(_context, filePath, hasOpenFiles);
	}

	/**
	 * 建立图片属性值的显示标签
	 */
	private View buildPictureFieldValueTV(Map<String, String> dataMap,
			int baseUnit, Cell cell, TextView fieldLabel, boolean isFirstRow,
			boolean isShowFieldName) {
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		param.leftMargin = (10);
		param.rightMargin = (10);
		param.topMargin = DensityUtils.dpToPx(_context, 10);

		NoScrollGridView photosGridView = new NoScrollGridView(
				_context);
		// Three columns with 5dp gaps between thumbnails in both directions.
		photosGridView.setNumColumns(3);

		photosGridView.setHorizontalSpacing(DensityUtils.dpToPx(_context, 5));
		photosGridView.setVerticalSpacing(DensityUtils.dpToPx(_context, 5));

		photosGridView.setLayoutParams(param);

		String photosString = dataMap.get(cell.getName());
		if (photosString != null && !"".equals(photosString.trim())) {
			String[] photoUrlArray = photosString
					.split(FileDownloader.PHOTO_SEPARATOR);
			// The photo string is split with the photo separator, and each resulting URL becomes
			// one grid cell.
			showMultiplePhoto(photoUrlArray, photosGridView);
		}
		if (isShowFieldName) {
			RelativeLayout.LayoutParams cellValueParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			cellValueParams.addRule(RelativeLayout.RIGHT_OF, fieldLabel.getId());
			cellValueParams.setMargins(6 * baseUnit, 1 * baseUnit, 1 * baseUnit,
					1 * baseUnit);
			photosGridView.setLayoutParams(cellValueParams);
		}
		return photosGridView;
	}

	/**
	 * 为图片显示View赋予Adapter
	 */
	private void showMultiplePhoto(final String[] photoUrlArray,
			GridView photosGridView) {
		// The grid gets a new adapter on each call; a click opens EventBigImgsActivity with the
		// clicked index and the full URL array.
		EventListPhotoGridViewAdapter adapter = new EventListPhotoGridViewAdapter(
				_context, photoUrlArray);
		photosGridView.setAdapter(adapter);
		photosGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// show pictures
				Intent intent = new Intent(_context,
						EventBigImgsActivity.class);
				intent.putExtra("position", position);
				intent.putExtra("photoUrls", photoUrlArray);
				_context.startActivity(intent);
			}
		});
	}

}
