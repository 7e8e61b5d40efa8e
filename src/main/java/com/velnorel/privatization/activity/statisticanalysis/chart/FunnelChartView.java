/*
 * Draws a funnel chart with XCL-Charts in a BaseChartView subclass. Construction runs initView,
 * which parses the JSON rows into colored FunnelData entries and records their maximum and total.
 * It then configures the chart's title, sort order, label style and plot width, and attaches touch
 * handling. onSizeChanged keeps the chart range equal to the view size, and render draws the chart
 * onto the canvas passed in, logging any exception instead of throwing it.
 */
package com.velnorel.privatization.activity.statisticanalysis.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.velnorel.privatization.utils.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xclcharts.chart.FunnelChart;
import org.xclcharts.chart.FunnelData;
import org.xclcharts.renderer.XEnum;

/**
 * 漏斗图
 */

public class FunnelChartView extends BaseChartView {
	private String logTag = "FunnelChartView";
	/**
	 * Created as part of field initialisation, so it already exists when the constructor calls
	 * initView.
	 */
	private FunnelChart funnelChart = new FunnelChart();
	private Context context;

	/**
	 * Filled by parseJsonData and handed by reference to the chart as its data source.
	 */
	private List<FunnelData> funnelData = new ArrayList<FunnelData>();
	// 漏斗图数据
	private String jsonData = "";
	// 漏斗图方向：1 升序，0 降序，其他为原始顺序
	private int chartType = 0;
	// 漏斗图标题
	private String title = "";
	// 漏斗图子标题
	private String subtitle = "";
	// 漏斗图单位
	private String unit;
	// 漏斗图总计
	private double totalValue = 0;

	/**
	 * Largest row value seen during parsing. getPlotWidthPercent reads it, so parsing must run
	 * before configuration.
	 */
	private double maxValue = 0;

	public FunnelChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	public FunnelChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initView();
	}

	/**
	 * The order matters: parsing sets maxValue and funnelData, which configureChart then uses for
	 * the width percent and the data source.
	 */
	private void initView() {
		parseJsonData();

		configureChart();

		bindTouch(this, funnelChart);
	}

	/**
	 * chartType 1 sorts ascending, 0 sorts descending, and any other value keeps the input order.
	 * Because chartType is still 0 while the constructor runs, construction sets up the descending
	 * chart. Exceptions are printed and swallowed, leaving a partly configured chart.
	 */
	private void configureChart() {
		try {
			if (chartType == 1) {
				configureAscChart();
			} else if (chartType == 0) {
				configureDescChart();
			} else {
				configureNormalChart();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 按值降序排列 */
	private void configureDescChart() {
		// 设置绘图区默认缩进px值,留置空间显示Axis,Axistitle....
		int[] ltrb = this.getBarLnDefaultSpadding();
		funnelChart.setPadding(ltrb[0], ltrb[1], ltrb[2], ltrb[3]);

		// 显示标题
		funnelChart.setTitle(this.title);
		funnelChart.addSubtitle("(" + this.subtitle + ")");

		// 设置数据源
		funnelChart.setDataSource(this.funnelData);

		// 把数据从大到小排列
		funnelChart.setSortType(XEnum.SortType.DESC);

		// 标签居中
		funnelChart.setLabelAlign(XEnum.HorizontalAlign.CENTER);

		// The plot width shrinks as the largest value grows; see getPlotWidthPercent.
		funnelChart.setPlotWidthPercent(this.getPlotWidthPercent());
		
		// 设置绘制区域线条色
		funnelChart.getFunnelLinePaint().setColor(Color.WHITE);
		
		// 设置数据标签色及大小
		funnelChart.getLabelPaint().setColor(Color.BLACK);
		funnelChart.getLabelPaint().setTextSize(18);
	}

	/** 按值升序排列 */
	private void configureAscChart() {
		int[] ltrb = this.getBarLnDefaultSpadding();
		funnelChart.setPadding(ltrb[0], ltrb[1], ltrb[2], ltrb[3]);

		// 显示标题
		funnelChart.setTitle(this.title);
		funnelChart.addSubtitle("(" + this.subtitle + ")");
		funnelChart.setDataSource(this.funnelData);
		funnelChart.setSortType(XEnum.SortType.ASC);

		funnelChart.setPlotWidthPercent(this.getPlotWidthPercent());
		funnelChart.setLabelAlign(XEnum.HorizontalAlign.CENTER);

		funnelChart.getLabelPaint().setColor(Color.BLACK);
		funnelChart.getLabelPaint().setTextSize(18);
		funnelChart.getFunnelLinePaint().setColor(Color.WHITE);
	}

	/** 平常的样式 */
	private void configureNormalChart() {
		// 设置绘图区默认缩进px值,留置空间显示Axis,Axistitle....
		int[] ltrb = this.getBarLnDefaultSpadding();
		funnelChart.setPadding(ltrb[0], ltrb[1], ltrb[2], ltrb[3]);

		// 显示标题
		funnelChart.setTitle(this.title);
		funnelChart.addSubtitle("(" + this.subtitle + ")");

		// 设置数据源
		funnelChart.setDataSource(this.funnelData);

		// 保持数据原有顺序
		funnelChart.setSortType(XEnum.SortType.NORMAL);

		// 标签居中
		funnelChart.setLabelAlign(XEnum.HorizontalAlign.CENTER);

		funnelChart.setPlotWidthPercent(this.getPlotWidthPercent());
		
		// 设置绘制区域线条的颜色
		funnelChart.getFunnelLinePaint().setColor(Color.WHITE);
		
		// 设置数据标签的颜色以及大小
		funnelChart.getLabelPaint().setColor(Color.BLACK);
		funnelChart.getLabelPaint().setTextSize(18);
	}
	
	// 根据最大值得到宽度百分数
	private float getPlotWidthPercent() {
		// Maps maxValue to a width percentage using the first threshold it does not exceed. For
		// example, 150 gives 60 and 800 gives 20. Values above 30000 match no branch and keep the
		// starting 60.
		float percent = 60F;
		if (maxValue <= 20) {
			percent = 100F;
		} else if (maxValue <= 50) {
			percent = 80F;
		} else if (maxValue <= 200) {
			percent = 60F;
		} else if (maxValue <= 300) {
			percent = 30F;
		} else if (maxValue <= 500) {
			percent = 25F;
		} else if (maxValue <= 1000) {
			percent = 20F;
		} else if (maxValue <= 2000) {
			percent = 20F;
		} else if (maxValue <= 5000) {
			percent = 15F;
		} else if (maxValue <= 10000) {
			percent = 10F;
		} else if (maxValue <= 30000){
			percent = 10F;
		}
		
		return percent;
	}

	/** 解析json数据并赋值 */
	private void parseJsonData() {
		// Colors come from getColorByIndex, counting from 1, so each row gets the next color in
		// sequence.
		int colorIndex = 1;
		double nodeValue;
		ArrayList<HashMap<String, Object>> list = JsonUtils.fromJson(this.jsonData,
				new TypeToken<ArrayList<HashMap<String, Object>>>() {
				});
		for (HashMap<String, Object> node : list) {
			int color = this.getColorByIndex(colorIndex);
			
			// Gson reads JSON numbers in an Object map as Double, so value must be numeric; a
			// missing or non-numeric value fails this cast.
			nodeValue = (Double) node.get("value");
			
			if (nodeValue > maxValue) {
				maxValue = nodeValue;
			}
			this.totalValue += nodeValue;
			String showName = (String) node.get("name");
			// Adds the unit and the raw double to the label inside full-width parentheses. A value
			// of 12 therefore shows as 12.0.
			showName += "（" + unit + "：" + nodeValue + "）";
			FunnelData funnelDataItem = new FunnelData(showName,
					(float) nodeValue, color);

			this.funnelData.add(funnelDataItem);
			colorIndex++;
		}
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWprotected,
			int oldHeight) {
		super.onSizeChanged(width, height, oldWprotected, oldHeight);
		// Keeps the chart's drawing range equal to the view's new size, so the funnel scales with
		// the layout.
		funnelChart.setChartRange(width, height);
	}

	@Override
	public void render(Canvas canvas) {
		try {
			// Each render overwrites the padding set during configuration with fixed margins of 70
			// on the left and right and 0 on the top and bottom.
			funnelChart.setPadding(70f, 0f, 70f, 0f);
			funnelChart.render(canvas);
		} catch (Exception e) {
			Log.e(logTag, e.toString());
		}
	}

}
