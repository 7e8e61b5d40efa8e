/*
 * Shows a list of records for one entity, with an optional footer of column totals. onCreate binds
 * the views and reads readonly, pageStatus and the master-record extras from the intent. A caller
 * then runs loadData, which posts one query for up to 99999 rows, sets the title, id field name
 * and adapter from the parsed response, and calls initFooter. initFooter keeps the cells marked
 * for totals and builds the footer once; after that, setData swaps the rows and recomputes only
 * the total values. Both setData and updateFooter depend on a successful loadData, since the
 * adapter and the total cells are only assigned in its response.
 */
package com.velnorel.privatization.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.velnorel.privatization.R;
import com.velnorel.privatization.adapter.CustomizableListViewAdapter;
import com.velnorel.privatization.adapter.ItemClickListener;
import com.velnorel.privatization.adapter.OnGetViewListener;
import com.velnorel.privatization.layout.components.customizable.Cell;
import com.velnorel.privatization.layout.components.customizable.CustomizableLayoutSection;
import com.velnorel.privatization.model.CustomizableListViewJsonEntity;
import com.velnorel.privatization.model.MaterialIcon;
import com.velnorel.privatization.utils.ActivityTransition;
import com.velnorel.privatization.utils.DensityUtils;
import com.velnorel.privatization.utils.HttpUtils;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.LogUtils;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.view.ViewIdGenerator;
import com.velnorel.privatization.utils.JsonResponseHandler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 可定制化布局实体列表页的Activity
 * */
public class CustomizableListActivity extends BaseActivity {

	/**
	 * 标题
	 */
	private TextView titleTv;
	/**
	 * 返回按钮
	 */
	private ImageView backBtn;

	/**
	 * 添加按钮
	 */
	private ImageView addBtn;

	/**
	 * 编辑按钮
	 */
	private Button editBtn;

	/**
	 * 列表
	 */
	private ListView listView;

	/**
	 * 数据列表
	 */
	private List<Map<String, String>> dataList;

	/**
	 * 实体的名称
	 */
	private String entityName;
	/**
	 * 主键的名称
	 */
	private String idFieldName;

	/**
	 * 该单据所在的主单据的实体名称
	 */
	private String masterEntityName;
	
	/**
	 * 该单据所在主单据的主键字段名称
	 */
	private String masterIdName;
	
	/**
	 * 该单据所在主单据的主键字段值
	 */
	private String masterIdValue;
	
	/**
	 * Defaults to true and is then overwritten from the intent extra of the same name, whose own
	 * default is also true, so the add button stays hidden unless the caller passes false.
	 */
	private boolean readonly = true;
	
	private String pageStatus;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.customizable_list_activity);
		backBtn = (ImageView) findViewById(R.id.customizable_list_act_back_btn);
		titleTv = (TextView) findViewById(R.id.customizable_list_act_title_tv);
		addBtn = (ImageView) findViewById(R.id.customizable_list_act_add_btn);
		editBtn = (Button) findViewById(R.id.customizable_list_act_edit_btn);
		listView = (ListView) findViewById(R.id.customizable_list_act_listview);
		// The ListView shows this view whenever it has no adapter or the adapter is empty, which
		// includes the time before loadData's response arrives.
		TextView empty = (TextView) findViewById(R.id.customizable_list_act_empty_view);
		empty.setText(LocaleStrings.get("temporarilyNoData"));
		listView.setEmptyView(empty);
		
		addBtn.setImageDrawable(MaterialIcon.getDrawable(this, "ic_add",Color.parseColor("#ffffff"), 64));
		//获取readonly
		readonly = getIntent().getBooleanExtra("readonly", true);
		pageStatus=getIntent().getStringExtra("pageStatus");
		
		// 获取masterEntityName
		masterEntityName = getIntent().getStringExtra("masterEntityName");
		// 获取masterIdName
		masterIdName = getIntent().getStringExtra("masterIdName");
		// 获取masterIdValue
		masterIdValue = getIntent().getStringExtra("masterIdValue");

		if(readonly){
			addBtn.setVisibility(View.GONE);
		}
		// Default back action closes the screen and applies the exit transition;
		// setBackClickListener replaces this listener completely rather than adding to it.
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				ActivityTransition.finishWithTransition(CustomizableListActivity.this);
			}
		});
	}

	/**
	 * 获取实体的名称
	 * */
	public String getEntityName() {
		return entityName;
	}

	/**
	 * 获取主键的名称
	 * */
	public String getIdFieldName() {
		return idFieldName;
	}

	/**
	 * 获取该单据所在的主单据的实体名称
	 * */
	public String getMasterEntityName() {
		return masterEntityName;
	}

	/**
	 * 获取该单据所在主单据的主键字段名称
	 * */
	public String getMasterIdName() {
		return masterIdName;
	}

	/**
	 * 获取该单据所在主单据的主键字段值
	 * */
	public String getMasterIdValue() {
		return masterIdValue;
	}

	/**
	 * 获取dataList
	 * */
	public List<Map<String, String>> getDataList() {
		return dataList;
	}

	/**
	 * 设置当前页面数据
	 * */
	public void setData(List<Map<String, String>> dataList) {
		// Assigns the rows before updateFooter because the totals are read from this.dataList;
		// false refreshes the existing footer value views instead of rebuilding them.
		this.dataList = dataList;
		updateFooter(false);
		adapter.setDataList(dataList);
	}

	/**
	 * 设置标题
	 * */
	public void setTitle(String title) {
		titleTv.setText(title);
	}

	/**
	 * 设置返回按钮点击事件
	 * */
	public void setBackClickListener(View.OnClickListener listener) {
		// Each of these setters checks for null, which only matters if it is called before
		// onCreate has bound the views.
		if (backBtn != null) {
			backBtn.setOnClickListener(listener);
		}
	}

	/**
	 * 设置添加按钮点击事件
	 * */
	public void setOnAddClickListener(View.OnClickListener listener) {
		if (addBtn != null) {
			addBtn.setOnClickListener(listener);
		}
	}

	/**
	 * 设置编辑按钮点击事件
	 * */
	public void setEditClickListener(View.OnClickListener listener) {
		if (editBtn != null) {
			editBtn.setOnClickListener(listener);
		}
	}

	/**
	 * Passed to each adapter when loadData's response builds it, so it must be set before
	 * loadData; changing it later does not reach an adapter that already exists.
	 */
	private ItemClickListener itemRemoveListener = null;

	/**
	 * 设置Item移除事件
	 * */
	protected void setItemRemoveListener(ItemClickListener listener) {
		this.itemRemoveListener = listener;
	}

	private CustomizableListViewAdapter adapter;

	/**
	 * 加载数据
	 * 
	 * @param entityName
	 *            实体名称
	 * @param dataList
	 *            实体数据
	 * @param searchCriteria
	 *            搜索条件
	 * */
	protected void loadData(String entityName,
			final List<Map<String,String>> dataList,
			String searchCriteria, final ItemClickListener itemClickListener,
			final OnGetViewListener onGetViewListener) {
		this.entityName = entityName;
		RequestParams params = new RequestParams();
		params.put("entityName", this.entityName);
		// A non-blank criteria string is sent only when no ready-made dataList is given; otherwise
		// the condition (1=0), false for every row, is sent, so the response still carries the
		// entity's label, id field and layout section while the rows come from the caller's list.
		if (searchCriteria != null && !"".equals(searchCriteria.trim())
				&& dataList == null) {
			params.put("criteria", searchCriteria);
		} else {
			params.put("criteria", "(1=0)");
		}
		// 从第1条记录开始
		params.put("firstResult", "0");
		// 最多99999条记录
		params.put("maxResults", "99999");
		// Runs when the response arrives; invalid JSON or a server error message shows a toast and
		// returns, leaving the adapter, title and footer unset.
		HttpUtils.post("mobileApp/queryCustomizableListView", params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(String response) {
						LogUtils.debug("response:", response);
						// 判断是否是有效数据
						if (!JsonUtils.isValid(response)) {
							ToastUtils.showToast(CustomizableListActivity.this,
									LocaleStrings.get("requestDataFailed"));
							return;
						}
						// 判断是否包含错误信息
						if (JsonUtils.hasError(response)) {
							ToastUtils.showToast(CustomizableListActivity.this,
									JsonUtils.getErrorMessage(response, ""));
							return;
						}
						CustomizableListViewJsonEntity resultEntity = JsonUtils
								.parseCustomizableList(response);
						setTitle(resultEntity.getEntityLabel() + LocaleStrings.get("listing"));
						idFieldName = resultEntity.getIdFieldName();
						// A caller-supplied list takes priority and is pushed into the parsed
						// entity so the adapter built from it shows those rows; a null server list
						// becomes an empty list so totals and setData have a list to work on.
						if (dataList != null) {
							CustomizableListActivity.this.dataList = dataList;
							resultEntity.setDataList(dataList);
						} else {
							CustomizableListActivity.this.dataList = resultEntity
									.getDataList();
							if (CustomizableListActivity.this.dataList == null) {
								CustomizableListActivity.this.dataList = new ArrayList<Map<String,String>>();
								resultEntity.setDataList(CustomizableListActivity.this.dataList);
							}
						}

						adapter = new CustomizableListViewAdapter(
								CustomizableListActivity.this, resultEntity,
								itemClickListener, onGetViewListener, false,true);
						adapter.setOnItemRemoveListener(itemRemoveListener);
						listView.setAdapter(adapter);

						// 初始化底部Footer
						initFooter(resultEntity);
					}
				});
	}

	/** 含合计的属性 */
	private List<Cell> attendCells;

	/**
	 * 初始化底部
	 * */
	protected void initFooter(CustomizableListViewJsonEntity resultEntity) {
		// Keeps the cells flagged for totals in section order, then builds the footer views from
		// scratch.
		CustomizableLayoutSection section = resultEntity.getSection();
		attendCells = new ArrayList<Cell>();
		for (Cell cell : section.obtainCells()) {
			if (cell.isAttendTotal()) {
				attendCells.add(cell);
			}
		}
		updateFooter(true);
	}

	/** 累加 */
	private String calculateTotal(Cell cell) {
		// Sums the cell's column over every row, skipping null, blank and non-numeric values; with
		// no rows the result is "0". Example: values "12.5", "3" and "abc" in an int-typed cell
		// give 15.5, and scale 0 with half-up rounding yields "16".
		String sum = "0";
		if (dataList != null && dataList.size() > 0) {
			Double total = 0.0;
			for (Map<String,String> map : dataList) {
				String value = map.get(cell.getName());
				if (value != null && !"".equals(value.trim())) {
					try {
						total += Double.valueOf(value);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
			// Int-typed cells always show a whole number, whatever precision the cell declares.
			int precision = cell.getPrecision();
			if ("int".equalsIgnoreCase(cell.getType())) {
				precision = 0;
			}
			// BigDecimal.valueOf(double) uses the double's decimal string; toPlainString never shows an
			// exponent, and rounding acts on that decimal value.
			sum = BigDecimal.valueOf(total).setScale(precision,
					BigDecimal.ROUND_HALF_UP).toPlainString();
		}
		return sum;
	}

	/**
	 * 更新底部
	 * */
	protected void updateFooter(boolean initView) {
		// With no total cells the footer is left exactly as the layout file defines it.
		if (attendCells.size() > 0) {
			LinearLayout footerLayout = (LinearLayout) CustomizableListActivity.this
					.findViewById(R.id.customizable_list_act_footer_layout);
			footerLayout.setVisibility(View.VISIBLE);
			// True rebuilds every footer view; false skips straight to the loop below, which finds
			// the existing value views by tag and refreshes their text.
			if (initView) {
				footerLayout.removeAllViews();
				// One dp in pixels; every footer margin below is a multiple of it.
				int dpi1 = DensityUtils.dipToPx(
						CustomizableListActivity.this, 1);
				LinearLayout layout = null;
				int index = 0;
				for (Cell cell : attendCells) {
					// Two totals share each row: a new horizontal row starts at every even index,
					// so three cells give rows [c0, c1] and [c2], and each item's weight of 0.5
					// splits its row.
					if (index % 2 == 0) {
						layout = new LinearLayout(CustomizableListActivity.this);
						layout.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
						footerLayout.addView(layout);
					}
					RelativeLayout itemLayout = new RelativeLayout(
							CustomizableListActivity.this);
					itemLayout.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
					TextView labelTv = createTotalLabel(cell, dpi1);
					itemLayout.addView(labelTv);
					TextView valueTv = createTotalValue(cell, labelTv.getId(),
							dpi1);
					// The cell name is the tag the refresh loop uses to find this view; if two
					// cells share a name, findViewWithTag returns only one of them, so the other
					// keeps its old value.
					valueTv.setTag(cell.getName());
					itemLayout.addView(valueTv);
					layout.addView(itemLayout);
					index++;
				}
			}

			for (Cell cell : attendCells) {
				TextView valueTv = (TextView) footerLayout
						.findViewWithTag(cell.getName());
				if (valueTv != null) {
					valueTv.setText(calculateTotal(cell));
				}
			}
		}
	}

	/** 创建合计标签 */
	private TextView createTotalLabel(Cell cell, int dpi1) {
		TextView labelTv = new TextView(CustomizableListActivity.this);
		// The generated id lets the value view be placed RIGHT_OF and ALIGN_TOP this label inside
		// the item's RelativeLayout.
		labelTv.setId(ViewIdGenerator.generateViewId());
		labelTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		labelTv.setTextColor(0xDD000000);
		labelTv.setText(cell.getLabel() + "(合计):");
		RelativeLayout.LayoutParams labelLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		labelLp.setMargins(dpi1 * 4, dpi1 * 2, dpi1 * 2, dpi1 * 2);
		labelTv.setLayoutParams(labelLp);
		return labelTv;
	}

	/** 创建合计值 */
	private TextView createTotalValue(Cell cell, int id, int dpi1) {
		TextView valueTv = new TextView(CustomizableListActivity.this);
		valueTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		valueTv.setTextColor(0xDD000000);
		TextPaint tp = valueTv.getPaint();
		tp.setFakeBoldText(true);
		// Sets the first total while the view is built; updateFooter sets the same text again in
		// its refresh loop right after.
		valueTv.setText(calculateTotal(cell));
		RelativeLayout.LayoutParams valueLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		valueLp.addRule(RelativeLayout.RIGHT_OF, id);
		valueLp.addRule(RelativeLayout.ALIGN_TOP, id);
		valueLp.setMargins(dpi1 * 6, dpi1 * 2, dpi1 * 2, dpi1 * 2);
		valueTv.setLayoutParams(valueLp);
		return valueTv;
	}
}
