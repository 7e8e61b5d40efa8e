/*
 * Base for the month and week calendar views: it holds the selected year, zero-based month and
 * day, updates a date label and a week label from them, and draws a single day cell. Subclasses
 * change the selection through setSelected or mSelDay, then call updateTexts and invalidate. Their
 * onDraw sets the shared paint's text size and alignment before calling drawDay.
 */
package com.velnorel.privatization.model.crm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 月视图、周视图日历共用的部分：选中的日期、日期与星期的标题、有活动的日子，以及一个日期格子的画法
 */
abstract class CalendarDateView extends View {

	/**
	 * Seven days a week, shared by both subclasses for cell width and touch hit-testing.
	 */
	static final int COLUMNS = 7;

	int mSelYear;
	int mSelMonth;
	int mSelDay;
	private List<String> daysHasThingList = new ArrayList<String>();
	private TextView dateText;
	private TextView weekText;
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	CalendarDateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Seeds the selection with today so the fields are valid before the first draw.
		setToday();
	}

	/** 日期与星期的标题，选中的日期变化时一起更新 */
	public void setTextView(TextView dateText, TextView weekText) {
		this.dateText = dateText;
		this.weekText = weekText;
		updateTexts();
	}

	/** 有活动的日子，"yyyy-MM-dd" */
	public void setDaysHasThingList(List<String> days) {
		// Null becomes an empty list so drawDay can call contains without a check.
		daysHasThingList = days == null ? new ArrayList<String>() : days;
		invalidate();
	}

	public int getmSelYear() {
		return mSelYear;
	}

	/** 选中的月份，从 0 开始 */
	public int getmSelMonth() {
		return mSelMonth;
	}

	public int getmSelDay() {
		return mSelDay;
	}

	public void setTodayToView() {
		setToday();
		updateTexts();
		invalidate();
	}

	private void setToday() {
		setSelected(Calendar.getInstance());
	}

	void setSelected(Calendar calendar) {
		mSelYear = calendar.get(Calendar.YEAR);
		mSelMonth = calendar.get(Calendar.MONTH);
		mSelDay = calendar.get(Calendar.DAY_OF_MONTH);
	}

	Calendar selected() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(mSelYear, mSelMonth, mSelDay);
		return calendar;
	}

	void updateTexts() {
		if (dateText != null) {
			// Months are zero-based, so one is added and the result padded: month 8 shows as -09.
			dateText.setText(mSelYear + "-" + pad(mSelMonth + 1));
		}
		if (weekText != null) {
			weekText.setText(String.valueOf(selected().get(Calendar.WEEK_OF_YEAR)));
		}
	}

	private static String pad(int value) {
		return value < 10 ? "0" + value : String.valueOf(value);
	}

	/** 画一天的格子：中心 (x, y)，选中的画底圆，有活动的日子下方画一个点 */
	void drawDay(Canvas canvas, float x, float y, float cellWidth, float cellHeight, int year, int month, int day,
			boolean isSelected) {
		if (isSelected) {
			paint.setColor(Color.rgb(0x2E, 0x7D, 0xD2));
			canvas.drawCircle(x, y, Math.min(cellWidth, cellHeight) / 2.5f, paint);
			paint.setColor(Color.WHITE);
		} else {
			paint.setColor(Color.DKGRAY);
		}
		canvas.drawText(String.valueOf(day), x, y + paint.getTextSize() / 3, paint);
		// Matching is by exact string, so the list must use the same zero padding: day 7 of month
		// 0 becomes year-01-07.
		if (daysHasThingList.contains(year + "-" + pad(month + 1) + "-" + pad(day))) {
			paint.setColor(Color.rgb(0xF5, 0x7C, 0x00));
			canvas.drawCircle(x, y + cellHeight / 3, cellHeight / 16, paint);
		}
	}
}
