/*
 * Renders each data row, a map from field name to string, as a freshly built view tree that
 * follows the row and cell layout held by a CustomizableListViewJsonEntity. The same entity also
 * stores the data list that the adapter counts and indexes. getView stacks one horizontal strip
 * per layout row in a RelativeLayout, each anchored below the previous strip. It then adds an
 * optional audit-flow block, a bottom separator line and an optional remove icon, and finally
 * hands the view to an OnGetViewListener. Each value view is picked by cell type: a picture grid,
 * an attachment list that downloads and opens a file on tap, or formatted text. The label column
 * width is computed once in the constructor from the section's labels, so the section must be in
 * place before the adapter is built.
 */
package com.velnorel.privatization.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnorel.privatization.R;
import com.velnorel.privatization.activity.crm.event.EventBigImgsActivity;
import com.velnorel.privatization.layout.components.customizable.Cell;
import com.velnorel.privatization.layout.components.customizable.CustomizableLayoutSection;
import com.velnorel.privatization.layout.components.customizable.Row;
import com.velnorel.privatization.model.CustomizableListViewJsonEntity;
import com.velnorel.privatization.utils.DateUtils2;
import com.velnorel.privatization.utils.DensityUtils;
import com.velnorel.privatization.utils.FileOpener;
import com.velnorel.privatization.utils.NoScrollGridView;
import com.velnorel.privatization.utils.DownloadFailureCallback;
import com.velnorel.privatization.utils.DownloadProgressCallback;
import com.velnorel.privatization.utils.DownloadSuccessCallback;
import com.velnorel.privatization.utils.FileDownloader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.StringUtils;
import com.velnorel.privatization.utils.view.ViewIdGenerator;
import com.velnorel.privatization.widget.multimedia.AttachView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * 可自定义ListView布局的适配器。
 */
public class CustomizableListViewAdapter extends BaseAdapter {

    /**
     * 列表微件中包含的数据主键ID TextView的Tag
     */
    public static final String LISTVIEW_ID_FIELD_TAG = "listview_id_field_tag";

    /**
     * 日期格式化的Formatter
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * 日期时间格式化的Formatter
     */
    private static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd hh:mm");

    /**
     * 上下文
     */
    private Context _context;

    /**
     * CRM Layout实体
     */
    private CustomizableListViewJsonEntity _clvjEntity;

    /**
     * 实体ID的Field Name
     */
    private String _idFieldName;

    /**
     * 实体名称
     */
    private String _entityName;

    /**
     * 列表子项单击监听器
     */
    private ItemClickListener _onItemClickListener;

    /**
     * 移除部分单击监听器
     */
    private ItemClickListener _onItemRemoveListener;
    /**
     * Item显示监听器
     */
    private OnGetViewListener _onGetViewListener;

    /**
     * 控制ListView是否显示ListView可单个删除部分的标识
     */
    private Boolean _showItemRemoverFlag;
    
    /**
     * 控制是否显示字段名的标识
     */
    private Boolean _showFieldLabelFlag;
    
    /**
     * 字段名的最大宽度
     */
    private int _labelMaxWidth;
    
    /**
     * Reads the id field name and entity name from the entity once and caches the label width, so
     * later changes to the section's rows do not change label widths. The remove listener is not
     * taken here and must be given through setOnItemRemoveListener before rows are drawn.
     */
    public CustomizableListViewAdapter(Context context, CustomizableListViewJsonEntity clvjEntity,
            ItemClickListener onItemClickListener, OnGetViewListener onGetViewListener,
            Boolean showItemRemoverFlag,Boolean showFieldLabelFlag) {
        _context = context;
        _clvjEntity = clvjEntity;
        _idFieldName = clvjEntity.getIdFieldName();
        _entityName = clvjEntity.getEntityName();
        _onItemClickListener = onItemClickListener;
        _onGetViewListener = onGetViewListener;
        _showItemRemoverFlag = showItemRemoverFlag;
        _showFieldLabelFlag = showFieldLabelFlag;
        _labelMaxWidth = getLabelMaxWidth();
    }
    
    // 根据除第一个以外的字段名字节长度计算字段名宽度
    private int getLabelMaxWidth(){
    	// cellIndex is shared across all rows and never reset, so only the very first cell of the
    	// whole section is left out. Every other label counts by its byte length in the platform
    	// default charset, so a multi-byte character weighs more than an ASCII one.
    	List<Row> rows = _clvjEntity.getSection().getRows();
    	int maxWidth = 9;
		int cellIndex = 0;
    	for(Row row : rows){
    		List<Cell> cells =  row.getCells();
    		for(Cell cell : cells){
    			if(cellIndex > 0){
    				int width =  cell.getLabel().getBytes().length;
    				if(width > maxWidth){
    					maxWidth = width;
    				}
    			}
    			cellIndex ++ ;
    		}
    	}	
    	
    	// Together with the starting value of 9, this cap keeps the byte count between 9 and 15.
    	if(maxWidth>15){
    		maxWidth = 15;
    	}
    	
    	int dip_labelWidth = 45;
    	// Rounds up to whole units of three bytes, giving 3, 4 or 5 units. A 12-byte label gives
    	// 4, a 10-byte label also gives 4 (3 plus 1), and anything up to 9 bytes gives 3.
    	maxWidth = (maxWidth % 3 == 0) ? (maxWidth/3) : (maxWidth/3 + 1) ;
    	
    	// Each unit is 45, so the result is 135, 180 or 225. buildFieldLabelTV uses this number
    	// unscaled as a RelativeLayout width, which is in pixels, for rows after the first.
    	return dip_labelWidth * maxWidth;
    }

    /**
     * 设置移除Item的监听器
     *
     * @param onItemRemoveListener 移除Item的监听器
     */
    public void setOnItemRemoveListener(ItemClickListener onItemRemoveListener) {
        // Only rows built after this call get the remove click handler, because getView reads the
        // listener while it builds each row.
        this._onItemRemoveListener = onItemRemoveListener;
    }

    /**
     * 设置数据。
     *
     * @param dataList 数据。
     */
    public void setDataList(List<Map<String, String>> dataList) {
        // Replaces the list held by the entity, which getCount and getItem read, then tells
        // attached lists to redraw.
        _clvjEntity.setDataList(dataList);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Count and items come straight from the entity's current data list, so a list replaced on
        // the entity is seen on the next call.
        return _clvjEntity.getDataList().size();
    }

    @Override
    public Object getItem(int i) {
        return _clvjEntity.getDataList().get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids follow positions and shift when rows are inserted
        // or removed.
        return i;
    }

    /**
     * 获取实体名称。
     *
     * @return 实体名称
     */
    public String getEntityName() {
        return _entityName;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // The recycled view argument is never used; each call builds a new RelativeLayout tree for
        // the row.
        RelativeLayout baseRl = new RelativeLayout(_context);

        CustomizableLayoutSection section = _clvjEntity.getSection();
        // The cast is unchecked, so items must be Map<String, String>, as setDataList supplies
        // them.
        final Map<String, String> rowData = (Map<String, String>) getItem(position);

        // 把实体ID存储到TextView中供以后在不显示的情况下访问
        LinearLayout idLl = new LinearLayout(_context);
        RelativeLayout idRl = new RelativeLayout(_context);
        TextView tv = new TextView(_context);
        // The tag lets a caller find this hidden TextView with findViewWithTag and read the row's
        // id even though it is never shown. A missing id becomes empty text.
        tv.setTag(LISTVIEW_ID_FIELD_TAG);
        tv.setText(rowData.get(_idFieldName) == null ? "" : rowData.get(_idFieldName));
        idRl.addView(tv);
        idLl.setVisibility(View.GONE);
        idLl.addView(idRl);
        baseRl.addView(idLl);

        // One dip converted to pixels; the builders use it as the unit for margins and line
        // thickness.
        int density1 = DensityUtils.dip2px(_context, 1);

        // -1 means no row has been placed yet. In that case the first placed row is pinned to the
        // parent's top, and the section separator falls back to the bottom.
        int preRowId = -1;

        for (Row row : section.getRows()) {
            int cellCount = row.getCells().size();
            // Empty rows are skipped without touching preRowId, so the next row still anchors
            // below the last placed one.
            if (cellCount <= 0) {
                continue;
            }

            // Each strip needs a fresh id because the following row, the audit block or the
            // separator refers to it through the BELOW rule.
            int currentRowId = ViewIdGenerator.generate();
            // Only the first placed row counts as the first row. The builders give it larger text
            // in a dark or ROW_STYLE colour and an auto-width label.
            boolean isFirstRow = (preRowId == -1);

            LinearLayout rowLl = new LinearLayout(_context);
            rowLl.setOrientation(LinearLayout.HORIZONTAL);
            rowLl.setId(currentRowId);
            RelativeLayout.LayoutParams rowLp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            if (isFirstRow) {
                rowLp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            } else {
                rowLp.addRule(RelativeLayout.BELOW, preRowId);
            }
            rowLl.setLayoutParams(rowLp);

            // Only rows with one or two cells get content. In the two-cell case each cell
            // container has weight 1, so the two share the width equally.
            if (cellCount == 2) {
                //cell
                boolean first = true;
                // 第一个可读字段值为空
                boolean isCase1 = true;
                // 第二个可读字段值为空
                boolean isCase2 = true;
                // Unreadable cells are skipped entirely and do not clear first. If the first cell
                // is unreadable, the second one is handled as the first and drives isCase1.
                for (Cell cell : row.getCells()) {
                    if (!cell.isReadable()) {
                        //没有字段的阅读权限
                        continue;
                    }
                    // The display value stored under the name plus "-dValue" is preferred. The raw
                    // value is used only when the display value is missing or blank.
                    String value = rowData.get(cell.getName() + "-dValue");
                    if(value == null || "".equals(value.trim())) {
                    	value = rowData.get(cell.getName());
					}
                    if ((value != null) && !"".equals(value.trim())) {
                        if (first) {
                            isCase1 = false;
                        } else {
                            isCase2 = false;
                        }
                    }

                    // With two cells, first is false only after cell 0 was readable and processed.
                    // In effect, the vertical line is drawn only when both cells have non-blank
                    // values; for values "A" and "" no line is drawn.
                    if (!first && (!row.getCells().get(0).isReadable() || !isCase1) && !isCase2) {
                        TextView separator = buildCellSeparator(density1);
                        rowLl.addView(separator);
                    }
                    //分隔符

                    RelativeLayout fvRl = new RelativeLayout(_context);
                    WindowManager windowManager = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
                    Display display = windowManager.getDefaultDisplay();
                    int screenWidth = display.getWidth();
                    LinearLayout.LayoutParams fvRlParam = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1);
                    fvRl.setLayoutParams(fvRlParam);
                    TextView fieldLabel = buildFieldLabelTV(rowData, density1, cell, isFirstRow);
                    // The label is still added when hidden, because the value view is positioned
                    // RIGHT_OF its id. With the label GONE, the value takes its place.
                    if(!_showFieldLabelFlag){
                    	fieldLabel.setVisibility(View.GONE);
                    }
                    fvRl.addView(fieldLabel);
                    if(cell.isReadable()){
                    	// Type decides the value view: picture and signature give a photo grid,
                    	// attachment gives a file list, and any other or null type gives text.
                    	if (cell.getType() != null && ("picture".equalsIgnoreCase(cell.getType()) || "signature".equalsIgnoreCase(cell.getType()))) {
                    		View errorPhotoView = buildPictureFieldValueTV(rowData, density1, cell, fieldLabel, isFirstRow);
                    		fvRl.addView(errorPhotoView);
    					
                    	} else if (cell.getType() != null && "attachment".equalsIgnoreCase(cell.getType())) {//附件类型
									View fieldValue = buildAttachmentFieldValueTV(rowData, density1, cell, fieldLabel, isFirstRow);
									fvRl.addView(fieldValue);
                    	} else {
                    		TextView fieldValue = buildFieldValueTV(rowData, density1, cell, fieldLabel, isFirstRow);
                    		fvRl.addView(fieldValue);
                    	}
                    } else {
                    	TextView fieldValue = buildFieldValueTV(rowData, density1, cell, fieldLabel, isFirstRow);
                    	fvRl.addView(fieldValue);
                    }
                    // Each cell's container is hidden when its own value is blank, so for values
                    // "A" and "" only the first half shows.
                    if ((!first && isCase2) || (first && isCase1)) {
                        fvRl.setVisibility(View.GONE);//隐藏
                    }
                    rowLl.addView(fvRl);
                    first = false;
                }

                // The strip is still added when hidden and still becomes the anchor for the next
                // row, so later rows close up onto it.
                if (isCase2 && isCase1) {
                    rowLl.setVisibility(View.GONE);
                }
                baseRl.addView(rowLl);
            } else if (cellCount == 1) {
                // A single-cell row: its one cell spans the full width.
                Cell cell = row.getCells().get(0);
                // An unreadable single cell drops the whole row and, like an empty row, leaves
                // preRowId unchanged.
                if (!cell.isReadable()) {
                    //没有字段的阅读权限
                    continue;
                }

                RelativeLayout col3Rl = new RelativeLayout(_context);
                LinearLayout.LayoutParams col3Lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                col3Rl.setLayoutParams(col3Lp);

                TextView fieldLabel = buildFieldLabelTV(rowData, density1, cell, isFirstRow);
                if(!_showFieldLabelFlag){
                	fieldLabel.setVisibility(View.GONE);
                }
                col3Rl.addView(fieldLabel);
                if (cell.isReadable()) {
                	if (cell.getType() != null && ("picture".equalsIgnoreCase(cell.getType()) || "signature".equalsIgnoreCase(cell.getType()))) {
                		View errorPhotoView = buildPictureFieldValueTV(rowData, density1, cell, fieldLabel, isFirstRow);
                		col3Rl.addView(errorPhotoView);
					} else if (cell.getType() != null && "attachment".equalsIgnoreCase(cell.getType())) {//附件类型
						View fieldValue = buildAttachmentFieldValueTV(rowData, density1, cell, fieldLabel, isFirstRow);
						col3Rl.addView(fieldValue);
					} else {
                		TextView fieldValue = buildFieldValueTV(rowData, density1, cell, fieldLabel, isFirstRow);
                		col3Rl.addView(fieldValue);
                	}
                } else {
                	TextView fieldValue = buildFieldValueTV(rowData, density1, cell, fieldLabel, isFirstRow);
                	col3Rl.addView(fieldValue);
                }

                rowLl.addView(col3Rl);
                // Uses the same display-then-raw lookup as the two-cell case. The row is hidden
                // when both are blank, which includes picture or attachment cells whose raw value
                // is empty.
                String value = rowData.get(cell.getName() + "-dValue");
                if (value == null || "".equals(value.trim())) {
                	value = rowData.get(cell.getName());
                }
                if ((value == null ) || "".equals(value.trim())) {
                	rowLl.setVisibility(View.GONE);
				}

                baseRl.addView(rowLl);
            }
            // Advances the anchor so the next row, the audit block or the separator sits below
            // this strip.
            preRowId = currentRowId;
        }

        // The audit block goes below the last row, and its id becomes the separator's anchor.
        if (_clvjEntity.getUseAuditFlow()) {
            View auditResultLayout = buildAuditFlowResultLayout(rowData, preRowId, density1);
            baseRl.addView(auditResultLayout);
            preRowId = auditResultLayout.getId();
        }

        // 加入分隔符。
        TextView seperator = buildSectionSeparator(density1, preRowId);
        baseRl.addView(seperator);

        // 加入可单个移除图标。
        if (_showItemRemoverFlag) {
            // The remove icon is aligned right and vertically centred over the whole item, drawn
            // on top of the row strips.
            ImageView row_remover = buildItemRemoverImg(density1);
            // Without a remove listener the icon is still shown but does nothing when tapped.
            if (_onItemRemoveListener != null) {
                row_remover.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The callback receives the tapped view and the row's map, not the
                        // position.
                        CustomizableListViewAdapter.this._onItemRemoveListener.onClick(view, rowData);
                    }
                });
            }
            baseRl.addView(row_remover);
        }

        if (_onItemClickListener != null) {
            // The whole item is clickable only when a click listener was given; that listener also
            // receives the row map.
            baseRl.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomizableListViewAdapter.this._onItemClickListener.onClick(v, rowData);
                }
            });
        }

        if (null != _onGetViewListener) {
            // Called last so the hook sees the finished tree and can change or add to it before it
            // is returned.
            _onGetViewListener.onGetView(position, baseRl, viewGroup, rowData);
        }

        return baseRl;
    }

    /**
     * 绘制控件审核流布局
     *
     * @param rowData    行数据集
     * @param prevRowId  控件上部ID
     * @param density1px 边距
     * @return 审核流布局对象
     */
    private View buildAuditFlowResultLayout(Map<String, String> rowData, int prevRowId, int density1px) {
        // Margins are 4dip on the left and top and 2dip on the right and bottom, matching the
        // section separator.
        RelativeLayout.LayoutParams rowLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rowLp.addRule(RelativeLayout.BELOW, prevRowId);
        rowLp.setMargins(density1px * 4, density1px * 4, density1px * 2, density1px * 2);
        // A blank or missing "state-value" defaults to 4, the value the colour switch below marks
        // as waiting for submission. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        int state = StringUtils.isEmpty(rowData.get("state-value")) ? Integer.parseInt("4") :
                Integer.parseInt(rowData.get("state-value"));
        // Inflated without a parent, so the layout params are set by hand at the end.
        View auditFlowLayout = LayoutInflater.from(_context).inflate(R.layout.custom_audit_flow_result_layout, null);
        TextView custom_audit_flow_result_layout_flow_step_name = (TextView) auditFlowLayout.findViewById(R.id.custom_audit_flow_result_layout_flow_step_name);
        TextView custom_audit_flow_result_layout_auditers_name = (TextView) auditFlowLayout.findViewById(R.id.custom_audit_flow_result_layout_auditers_name);
        TextView custom_audit_flow_result_layout_next_audit_state = (TextView) auditFlowLayout.findViewById(R.id.custom_audit_flow_result_layout_next_audit_state);
        TextView custom_audit_flow_result_layout_one_text = (TextView) auditFlowLayout.findViewById(R.id.custom_audit_flow_result_layout_one_text);
        TextView custom_audit_flow_result_layout_two_text = (TextView) auditFlowLayout.findViewById(R.id.custom_audit_flow_result_layout_two_text);

        // Caps the step name at 80dip and the auditor names at 150dip so long text does not push
        // the state label off the line.
        custom_audit_flow_result_layout_flow_step_name.setMaxWidth(DensityUtils.dip2px(_context, 80));
        custom_audit_flow_result_layout_auditers_name.setMaxWidth(DensityUtils.dip2px(_context, 150));

        String nextAuditers = rowData.get("nextAuditers");
        // flag is true only when next auditors are present and non-empty. It picks the branch
        // below and also decides the background for state 1.
        boolean flag = nextAuditers != null && !"".equals(nextAuditers);
        // For example, state 0 with next auditors "X" shows the current step, "X" and the
        // localized toBeAudited text. State 1 with the same data shows the row's "state" text
        // instead.
        if (flag && (state == 0 || state == 1 || state == -2 || state == 3 || state == 7)) {
            // 当前流程节点默认设置,之后根据不同状态改变
            custom_audit_flow_result_layout_flow_step_name.setText(rowData.get("currentFlowStepId"));
            custom_audit_flow_result_layout_auditers_name.setText(rowData.get("nextAuditers"));
            custom_audit_flow_result_layout_next_audit_state.setText(state == 0 ? LocaleStrings.get("toBeAudited") : rowData.get("state"));
        } else {
            // Otherwise the step name and the first connecting text are hidden, and the second
            // text reads the localized auditBy text wrapped in spaces.
            custom_audit_flow_result_layout_flow_step_name.setVisibility(View.GONE);
            custom_audit_flow_result_layout_one_text.setVisibility(View.GONE);
            custom_audit_flow_result_layout_two_text.setText(" " + LocaleStrings.get("auditBy") + " ");
            // State 4 shows the owning-user text with the submit text. Every other state shows the
            // latest auditor and the row's "state" text.
            if (state == 4) {
                custom_audit_flow_result_layout_auditers_name.setText(LocaleStrings.get("owningUser"));
                custom_audit_flow_result_layout_next_audit_state.setText(LocaleStrings.get("auditTOSubmit"));
            } else {
                custom_audit_flow_result_layout_auditers_name.setText(rowData.get("latestAuditer"));
                custom_audit_flow_result_layout_next_audit_state.setText(rowData.get("state"));
            }
        }
        // 字段值颜色标识
        setAuditFlowSatateColor(state, custom_audit_flow_result_layout_next_audit_state, flag);
        auditFlowLayout.setLayoutParams(rowLp);
        return auditFlowLayout;
    }

    /**
     * 设置审核流状态值颜色
     *
     * @param state         审核流状态
     * @param tvAuditStatus 审核流状态框
     * @param flag          是否带有下级审核人
     */
    private void setAuditFlowSatateColor(int state, TextView tvAuditStatus, boolean flag) {
        // Only states -1, 1, 4 and 7 get a background here; any other state keeps the background
        // from the inflated layout.
        switch (state) {
            case -1:    //审批驳回
                // 背景颜色
                tvAuditStatus.setBackgroundResource(R.drawable.approval_fragment_item_approval_refuse_bg);
                break;

            case 1:    //审批通过
                // Approved rows get the approval background only when no next auditors are
                // present.
                if (!flag) {
                    // 背景颜色
                    tvAuditStatus.setBackgroundResource(R.drawable.approval_fragment_item_approval_agree_bg);
                }
                break;

            case 4:    //待提交
                // 背景颜色
                tvAuditStatus.setBackgroundResource(R.drawable.approval_fragment_item_approval_waiting_to_submit_bg);
                break;

            case 7:    //及时预约
                // 背景颜色
                tvAuditStatus.setBackgroundResource(R.drawable.approval_fragment_item_approval_timely_reservation_bg);
                break;
        }

        // Padding is applied for every state, whatever the background.
        int padding = DensityUtils.dip2px(_context, 2);
        tvAuditStatus.setPadding(padding, padding, padding, padding);
    }

    /**
     * 构建可移除Item的按钮图标。
     *
     * @param density1 1dip。
     * @return 移除Item的按钮图标。
     */
    private ImageView buildItemRemoverImg(int density1) {
        ImageView row_remover = new ImageView(_context);
        row_remover.setImageResource(R.drawable.editable_layout_activity_remover);
        // The icon is 40 by 40 dip, but its padding of 7 is in raw pixels, so the inset does not
        // scale with screen density.
        row_remover.setPadding(7, 7, 7, 7);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(40 * density1, 40 * density1);
        param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        param.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        row_remover.setLayoutParams(param);
        return row_remover;
    }

    /**
     * 构建分隔符。
     *
     * @param widthDip diPixels设置横向线的宽度。
     * @return 分隔符。
     */
    private TextView buildCellSeparator(int widthDip) {
        // A vertical line one widthDip wide and as tall as the row, with margins of two widthDip.
        // getView passes one dip, so the line is 1dip thick.
        TextView separator = new TextView(_context);
        LinearLayout.LayoutParams separatorLp = new LinearLayout.LayoutParams(
                widthDip * 1,
                LinearLayout.LayoutParams.MATCH_PARENT);
        separatorLp.setMargins(widthDip * 2, widthDip * 2, widthDip * 2, widthDip * 2);
        // 此处设置是横竖线条间隔，可以调整Gravity实现横竖水平方向线条
        separatorLp.gravity = Gravity.CENTER;
        separator.setLayoutParams(separatorLp);
        // 此处调整颜色
        separator.setBackgroundColor(0xffb1b2b3);
        return separator;
    }

    /**
     * 构建分隔符。
     *
     * @param density1 diPixels设置横向线的宽度。
     * @param belowId  上方ID。
     * @return 分隔符。
     */
    private TextView buildSectionSeparator(int density1, int belowId) {
        // A horizontal line one density1 tall across the item. It sits below belowId or, when no
        // row was placed (-1), at the parent's bottom.
        TextView seperator = new TextView(_context);
        RelativeLayout.LayoutParams separator4Lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                density1 * 1);
        if (belowId == -1) {
            separator4Lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        } else {
            separator4Lp.addRule(RelativeLayout.BELOW, belowId);
        }
        separator4Lp.setMargins(density1 * 4, density1 * 4, density1 * 2, density1 * 2);
        seperator.setLayoutParams(separator4Lp);
        seperator.setBackgroundColor(0xffd1d2d3);
        return seperator;
    }

    /**
     * 构建字段名控件
     *
     * @param rowData    行数据
     * @param density1px 边框大小
     * @param cell       cell对象
     * @return 字段名控件
     */
    private TextView buildFieldLabelTV(Map<String, String> rowData, int density1px, Cell cell, boolean isFirstRow) {
        TextView fieldLabel = new TextView(_context);
        RelativeLayout.LayoutParams fieldLabelLp;
        // A generated id is required because the value, picture and attachment views position
        // themselves RIGHT_OF this label.
        fieldLabel.setId(ViewIdGenerator.generate());

		if(isFirstRow){
			fieldLabelLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			fieldLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            // When ROW_STYLE is present and non-empty, it must be a colour string that
            // Color.parseColor accepts, or parsing throws IllegalArgumentException.
            if (rowData.containsKey("ROW_STYLE") && !"".equals(rowData.get("ROW_STYLE"))) {
                fieldLabel.setTextColor(Color.parseColor(rowData.get("ROW_STYLE")));
            } else {
                fieldLabel.setTextColor(Color.parseColor("#DE000000"));
            }
			
		}else{
			// Later rows use the fixed width from getLabelMaxWidth so their values line up in one
			// column.
			fieldLabelLp = new RelativeLayout.LayoutParams(_labelMaxWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
			fieldLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
			fieldLabel.setTextColor(Color.parseColor("#7A666666"));
		}
		
		
        fieldLabel.setText(cell.getLabel());
        fieldLabelLp.setMargins(density1px, density1px, density1px, density1px);
        fieldLabel.setLayoutParams(fieldLabelLp);

        return fieldLabel;
    }

    /**
     * 构建字段值控件。
     *
     * @param rowData    行数据
     * @param density1px 边框大小
     * @param cell       cell对象
     * @return 字段值控件
     */
    private TextView buildFieldValueTV(Map<String, String> rowData, int density1px, Cell cell, TextView fieldLabel, boolean isFirstRow) {
        TextView fieldValue = new TextView(_context);
        RelativeLayout.LayoutParams fieldValueLp;

        
        // Styling mirrors buildFieldLabelTV: the first row uses 14sp with the ROW_STYLE or default
        // colour, and later rows use 12sp in the gray colour resource.
        if(isFirstRow){
        	fieldValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            if (rowData.containsKey("ROW_STYLE") && !"".equals(rowData.get("ROW_STYLE"))) {
                fieldValue.setTextColor(Color.parseColor(rowData.get("ROW_STYLE")));
            } else {
                fieldValue.setTextColor(Color.parseColor("#DE000000"));
            }
        }else{
        	fieldValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            fieldValue.setTextColor(_context.getResources().getColor(R.color.gray));
        }

        String value = rowData.get(cell.getName() + "-dValue");
        // A non-blank display value is shown as is and skips all the type-specific formatting
        // below.
        if (value != null && !"".equals(value.trim()))  {
        	fieldValue.setText(value);
		} else {
			value = rowData.get(cell.getName());
			if (value == null) {
				value = "";
			}
			if (cell.getType() != null
					&& ("date".equalsIgnoreCase(cell.getType()) ||cell.getType().equalsIgnoreCase("datetime") )) {
				// A date value without a dash is read as epoch milliseconds through Long.valueOf,
				// so a non-numeric dashless value throws NumberFormatException.
				if (value != null && !"".equals(value.trim()) && value.indexOf("-") == -1) {
					Date date = new Date(Long.valueOf(value));
					String dateValue = "";
					// Cell lengths 1 to 6 each pick a DateUtils2 formatter. Any other length
					// leaves dateValue empty, so the field shows nothing.
					if (cell.getLength() == 1) {
						dateValue = DateUtils2.formatByLength1(date);
					} else if (cell.getLength() == 2) {
						dateValue = DateUtils2.formatByLength2(date);
					} else if (cell.getLength() == 3) {
						dateValue = DateUtils2.formatByLength3(date);
					} else if (cell.getLength() == 4) {
						dateValue = DateUtils2.formatByLength4(date);
					} else if (cell.getLength() == 5) {
						dateValue = DateUtils2.formatByLength5(date);
					} else if (cell.getLength() == 6) {
						dateValue = DateUtils2.formatByLength6(date);
					}
					fieldValue.setText(dateValue);
				} else {
					// 当日期类型数据获取到属性dlength，进行格式截取

					if (cell.getLength() == 1) {
						if (value.length() > 4) {
							value = value.substring(0, 4);
						}
					} else if (cell.getLength() == 2) {
						if (value.length() > 7) {
							value = value.substring(0, 7);
						}
					} else if (cell.getLength() == 3) {
						if (value.length() > 10) {
							value = value.substring(0, 10);
						}
					} else if (cell.getLength() == 4) {
						if (value.length() > 13) {
							value = value.substring(0, 13);
						}
					} else if (cell.getLength() == 5) {
						if (value.length() > 16) {
							value = value.substring(0, 16);
						}
					} else if (cell.getLength() == 6) {
						if (value.length() > 19) {
							value = value.substring(0, 19);
						}
					}
					fieldValue.setText(value);
				}
			}else if(cell.getType() != null && "location".equalsIgnoreCase(cell.getType())){
				if (value != null && !"".equals(value.trim())){
					// Only the part before the first LOCATION_SEPARATOR match is shown.
					// String.split treats the separator as a regular expression.
					fieldValue.setText(value.split(FileDownloader.LOCATION_SEPARATOR)[0]);
				} else {
					fieldValue.setText(value);
				}
			}else {
				if(cell.getType() != null && "textarea".equalsIgnoreCase(cell.getType())){
					//最多显示3行，超过则显示省略号
					fieldValue.setMaxLines(3);
					fieldValue.setEllipsize(TextUtils.TruncateAt.END);
				}
            	fieldValue.setText(value);
			}
        }

        // Runs after the value is set, so an unreadable cell shows the permission text in place of
        // any value.
        if (!cell.isReadable()) {
            //字段无阅读权限
            fieldValue.setText(LocaleStrings.get("noVisibleWithinThePermission"));
        }

        fieldValueLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // The value fills the space to the right of the label and aligns with its top. When the
        // label is GONE, the value moves to the left edge.
        fieldValueLp.addRule(RelativeLayout.RIGHT_OF, fieldLabel.getId());
        fieldValueLp.addRule(RelativeLayout.ALIGN_TOP, fieldLabel.getId());
        fieldValueLp.setMargins(density1px, density1px, density1px, density1px);
        fieldValue.setLayoutParams(fieldValueLp);
        return fieldValue;
    }


    private View buildAttachmentFieldValueTV(Map<String, String> rowData, int density1px, Cell cell, TextView fieldLabel,
                                             boolean isFirstRow) {
        // A vertical list that stacks one AttachView per file.
        LinearLayout attachmentLl = new LinearLayout(_context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // 控制图片的范围在rl的范围内
        lp.leftMargin = 10;
        // The left and right margins are raw pixels, while the top margin is 5dip.
        lp.rightMargin = 10;
        lp.topMargin = DensityUtils.dip2px(_context, 5);
        attachmentLl.setLayoutParams(lp);
        attachmentLl.setOrientation(LinearLayout.VERTICAL);
        // Only the raw value is read here. When it is non-blank, the "-size" entry must be present
        // and split into at least as many parts, with size i matching file i.
        String attachValue = rowData.get(cell.getName());
        if ((attachValue != null) && !"".equals(attachValue.trim())) {
            showMultipleAttach(attachValue.split(FileDownloader.ATTACHMENT_SEPARATOR)
                    , rowData.get(cell.getName() + "-size").split(FileDownloader.ATTACHMENT_SEPARATOR)
                    , attachmentLl);
        }

        // With labels shown, the params are replaced so the list sits right of the label with a
        // 6dip left margin. This replacement drops the 5dip top margin set above.
        if(_showFieldLabelFlag){
        	RelativeLayout.LayoutParams errorPhotoLpParam = null;

            errorPhotoLpParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            errorPhotoLpParam.addRule(RelativeLayout.RIGHT_OF, fieldLabel.getId());
            errorPhotoLpParam.setMargins(density1px * 6, density1px, density1px, density1px);
            attachmentLl.setLayoutParams(errorPhotoLpParam);
        }
        
        return attachmentLl;
    }

    private void showMultipleAttach(String[] photoUrls,String sizes[]
            , LinearLayout attachmentLl) {
        if (attachmentLl != null) {
            // 防止重复添加
            attachmentLl.removeAllViews();
        }
        // Blank entries are skipped but still use up their index, so files and sizes stay aligned
        // by position.
        int length = photoUrls.length;
        for (int i = 0; i < length; i++) {
            if (photoUrls[i] == null || "".equals(photoUrls[i])) {
                continue;
            }

            AttachView attachView = new AttachView(_context);

            attachView.setAttachUrl(photoUrls[i]);
            // Each size must parse as a long, or Long.parseLong throws NumberFormatException.
            attachView.setFileSize(Long.parseLong(sizes[i]));
            attachView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The URL is read back from the tapped AttachView rather than captured from
                    // the loop.
                    setDownLoadAccessory(((AttachView) v).getAttachUrl());
                }
            });
            attachmentLl.addView(attachView);
        }
    }

    private void setDownLoadAccessory(String accessory) {
        // Downloads into "tempAttachment" and, on success, opens the saved file. Failure and
        // progress callbacks do nothing, so a failed download gives no feedback here.
        FileDownloader.download(_context, accessory, "tempAttachment",
                null, new DownloadSuccessCallback() {
                    @Override
                    public void onSuccess(byte[] response, String path) {
                        selectFileOpenMode(path, true);
                    }
                }, new DownloadFailureCallback() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        return;

                    }
                }, new DownloadProgressCallback() {

                    @Override
                    public void onProgress(int currentProgress, int totalProgress) {
                        return;

                    }
                }, false, null);

    }

    private void selectFileOpenMode(String fileUrl, boolean showNotice) {
        // A new FileOpener is made for each open, and the showNotice flag is passed straight
        // through.
        FileOpener fileOpener = new FileOpener(_context);
        fileOpener.open(_context, fileUrl, showNotice);
    }

    private View buildPictureFieldValueTV(Map<String, String> rowData, int density1px, Cell cell, TextView fieldLabel,
                                          boolean isFirstRow) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // 控制图片的范围在rl的范围内
        lp.leftMargin = 10;
        // Side margins are raw pixels, and the top margin is 10dip.
        lp.rightMargin = 10;
        lp.topMargin = DensityUtils.dip2px(_context, 10);
        // A non-scrolling grid with three columns and 5dip spacing, so all photos show inside the
        // list row.
        NoScrollGridView photos = new NoScrollGridView(_context);
        // 每行显示3个
        photos.setNumColumns(3);
        photos.setHorizontalSpacing(DensityUtils.dip2px(_context, 5));
        photos.setVerticalSpacing(DensityUtils.dip2px(_context, 5));
        photos.setLayoutParams(lp);
        String photoValue = rowData.get(cell.getName());
        if ((photoValue != null) && !"".equals(photoValue.trim())) {
            // Photo URLs are split by PHOTO_SEPARATOR. A blank value leaves the grid without an
            // adapter, so it shows nothing.
            showMultiplePhoto(photoValue.split(FileDownloader.PHOTO_SEPARATOR)
                    , photos);
        }

        // With labels shown, the params are replaced so the grid sits right of the label with a
        // 6dip left margin, dropping the 10dip top margin.
        if(_showFieldLabelFlag){
            RelativeLayout.LayoutParams errorPhotoLpParam = null;

            errorPhotoLpParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            errorPhotoLpParam.addRule(RelativeLayout.RIGHT_OF, fieldLabel.getId());
            errorPhotoLpParam.setMargins(density1px * 6, density1px, density1px, density1px);
            photos.setLayoutParams(errorPhotoLpParam);
        }

        return photos;
    }

    private void showMultiplePhoto(final String[] photoUrls
            , GridView articleInfoItemPhoto) {
        // The grid adapter gets the full URL array from the split, including any blank entries.
        articleInfoItemPhoto.setAdapter(new EventListPhotoGridViewAdapter(_context, photoUrls));

        articleInfoItemPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Tapping a photo opens the large-image screen, passing the tapped index and the
                // whole URL array.
                Intent intent = new Intent(_context, EventBigImgsActivity.class);
                intent.putExtra("position", position);
                intent.putExtra("photoUrls", photoUrls);
                _context.startActivity(intent);

            }

        });
    }

}
