/*
 * Turns a server list of name/value maps into an AAChartCore model: each public builder picks a
 * chart type and hands off to baseModel, which fills the category labels and a single series named
 * and titled with sName.
 */
package com.velnorel.privatization.utils.chart;

import com.AAChartCore.AAChartCoreLib.AAChartConfiger.AAChartModel;
import com.AAChartCore.AAChartCoreLib.AAChartConfiger.AAChartType;
import com.AAChartCore.AAChartCoreLib.AAChartConfiger.AASeriesElement;
import com.velnorel.privatization.model.crm.Content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 把服务器返回的统计结果（每项含 name、value）转成图表模型
 */
public class ChartModelBuilder {

	/**
	 * 柱形图、条形图、折线图（含分组、堆叠）
	 *
	 * @param type 服务器的图表类型，如 BAR、GROUPED_BAR2、STACKED_LINE、ORDER
	 * @param fieldType 数据类型（如 CURRENCY、NUMBER），作副标题
	 */
	public static AAChartModel buildChartModel(String type,
			ArrayList<HashMap<String, Object>> resultList, Content content,
			String sName, String fieldType) {
		String chartType;
		// LINE and STACKED_LINE give a line chart; any other type ending in "2", such as BAR2 or
		// GROUPED_BAR2, a horizontal bar; everything else, including null, BAR and ORDER, a column
		// chart.
		if ("LINE".equals(type) || "STACKED_LINE".equals(type)) {
			chartType = AAChartType.Line;
		} else if (type != null && type.endsWith("2")) {// BAR2 等为横向条形图
			chartType = AAChartType.Bar;
		} else {
			chartType = AAChartType.Column;
		}
		// Stacking is on only for types starting with STACKED, so STACKED_LINE yields a stacked
		// line chart.
		return baseModel(chartType, sName, resultList)
				.subtitle(fieldType)
				.stacking(type != null && type.startsWith("STACKED"));
	}

	/** 饼图 */
	public static AAChartModel buildPieChartModel(Content content, String sName,
			ArrayList<HashMap<String, Object>> resultList) {
		return baseModel(AAChartType.Pie, sName, resultList);
	}

	/** 漏斗图 */
	public static AAChartModel buildFunnelChartModel(Content content,
			String sName, ArrayList<HashMap<String, Object>> resultList) {
		return baseModel(AAChartType.Funnel, sName, resultList);
	}

	private static AAChartModel baseModel(String chartType, String sName,
			ArrayList<HashMap<String, Object>> resultList) {
		// A null list yields empty categories and an empty series; a missing name shows as the
		// text "null".
		int size = resultList == null ? 0 : resultList.size();
		String[] categories = new String[size];
		Object[] values = new Object[size];
		for (int i = 0; i < size; i++) {
			HashMap<String, Object> item = resultList.get(i);
			categories[i] = String.valueOf(item.get("name"));
			values[i] = toNumber(item.get("value"));
		}
		List<AASeriesElement> series = new ArrayList<AASeriesElement>();
		series.add(new AASeriesElement().name(sName).data(values));
		return new AAChartModel().chartType(chartType).title(sName)
				.categories(categories).series(series);
	}

	private static Double toNumber(Object value) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		// Non-numeric values become 0: "12.5" parses to 12.5, while null or "n/a" go through
		// String.valueOf, fail with NumberFormatException and give 0.
		try {
			return Double.valueOf(String.valueOf(value));
		} catch (NumberFormatException e) {
			return 0d;
		}
	}
}
