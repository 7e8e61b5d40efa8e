/*
 * Week calendar showing the seven days, Sunday to Saturday, around the selected date. The arrows
 * shift the selection by seven days and a tap selects the tapped column's day; then the labels
 * refresh, the view redraws and the listener is told.
 */
package com.velnorel.privatization.model.crm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.Calendar;

/**
 * 周视图日历：一行 7 天（周日至周六），点击选中某一天，有活动的日子下方画一个点
 */
public class WeekDateView extends CalendarDateView {

	private WeekDateClick weekDateClick;

	public WeekDateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 点击某一天的回调 */
	public interface WeekDateClick {
		void onClickOnWeekDate();
	}

	public void setWeekDateClick(WeekDateClick weekDateClick) {
		this.weekDateClick = weekDateClick;
	}

	/** 上一周 */
	public void onLeftClick() {
		moveDays(-7);
	}

	/** 下一周 */
	public void onRightClick() {
		moveDays(7);
	}

	private void moveDays(int days) {
		Calendar calendar = selected();
		// Calendar.add carries across month and year ends, so day 28 of a 30-day month plus 7
		// becomes day 5 of the next month.
		calendar.add(Calendar.DAY_OF_MONTH, days);
		setSelected(calendar);
		updateTexts();
		invalidate();
	}

	/** 本周第 column 天（周日为 0） */
	private Calendar dayOfColumn(int column) {
		Calendar calendar = selected();
		// Steps back to Sunday, then forward by column: a selected Wednesday the 10th has offset
		// 3, so column 0 is the 7th and column 6 is the 13th.
		calendar.add(Calendar.DAY_OF_MONTH, column - (calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY));
		return calendar;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cellWidth = getWidth() / (float) COLUMNS;
		float height = getHeight();
		paint.setTextSize(height / 3);
		paint.setTextAlign(Paint.Align.CENTER);
		for (int column = 0; column < COLUMNS; column++) {
			Calendar day = dayOfColumn(column);
			int dayOfMonth = day.get(Calendar.DAY_OF_MONTH);
			// Comparing only the day of month is enough, because seven consecutive days never
			// repeat a day number.
			drawDay(canvas, (column + 0.5f) * cellWidth, height / 2, cellWidth, height, day.get(Calendar.YEAR),
					day.get(Calendar.MONTH), dayOfMonth, dayOfMonth == mSelDay);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0) {
			int column = (int) (event.getX() / (getWidth() / (float) COLUMNS));
			if (column >= 0 && column < COLUMNS) {
				setSelected(dayOfColumn(column));
				updateTexts();
				invalidate();
				if (weekDateClick != null) {
					weekDateClick.onClickOnWeekDate();
				}
			}
		}
		return true;
	}
}
