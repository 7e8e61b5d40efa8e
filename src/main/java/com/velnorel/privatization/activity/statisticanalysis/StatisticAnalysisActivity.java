/*
 * Exposes two static readers for HTML table templates bundled under assets. Both return
 * AssetUtils' result for the file unchanged, and the activity adds nothing else.
 */
package com.velnorel.privatization.activity.statisticanalysis;

import android.content.Context;

import com.velnorel.privatization.activity.BaseActivity;
import com.velnorel.privatization.utils.AssetUtils;

/**
 * 统计分析。表格类报表的 html 模板放在 assets/statistic 下，模板中的 %s 处填入表格。
 */
public class StatisticAnalysisActivity extends BaseActivity {

	/** 首页表格组件用的模板 */
	public static String getTableHtmlTemplate(Context context) {
		return AssetUtils.readAssetFile(context, "statistic/table_template.html");
	}

	/** 全屏显示表格用的模板 */
	public static String getTableStyleTemplate(Context context) {
		return AssetUtils.readAssetFile(context, "statistic/table_style_template.html");
	}
}
