/*
 * Month calendar drawn as a 6 by 7 grid that starts on Sunday. The arrows step a month, a tap
 * picks a day, and each change refreshes the labels and redraws the view.
 */
package com.velnorel.privatization.model.crm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.Calendar;

/**
 * 月视图日历：6 行 7 列的日期格子，点击选中某一天，有活动的日子下方画一个点
 */
public class MonthDateView extends CalendarDateView {

	/**
	 * Six rows fit any month: the last index is at most 6 + 30 = 36, under 42 cells.
	 */
	private static final int ROWS = 6;

	private DateClick dateClick;

	public MonthDateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 点击某一天的回调 */
	public interface DateClick {
		void onClickOnDate();
	}

	public void setDateClick(DateClick dateClick) {
		this.dateClick = dateClick;
	}

	/** 上一个月 */
	public void onLeftClick() {
		moveMonth(-1);
	}

	/** 下一个月 */
	public void onRightClick() {
		moveMonth(1);
	}

	private void moveMonth(int step) {
		Calendar calendar = Calendar.getInstance();
		// Starting at day 1 stops a roll-over: day 31 moving into a 28-day month first lands on
		// day 1, then is clamped to 28.
		calendar.set(mSelYear, mSelMonth, 1);
		calendar.add(Calendar.MONTH, step);
		calendar.set(Calendar.DAY_OF_MONTH, Math.min(mSelDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
		setSelected(calendar);
		updateTexts();
		invalidate();
	}

	/** 本月 1 号在第一行的列号（周日为 0） */
	private int firstColumn() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(mSelYear, mSelMonth, 1);
		// DAY_OF_WEEK counts from SUNDAY = 1, so the subtraction gives 0 to 6; a month starting on
		// Wednesday gives 3.
		return calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
	}

	private int daysInMonth() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(mSelYear, mSelMonth, 1);
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cellWidth = getWidth() / (float) COLUMNS;
		float cellHeight = getHeight() / (float) ROWS;
		paint.setTextSize(cellHeight / 3);
		paint.setTextAlign(Paint.Align.CENTER);
		int first = firstColumn();
		for (int day = 1; day <= daysInMonth(); day++) {
			int index = first + day - 1;
			float x = (index % COLUMNS + 0.5f) * cellWidth;
			float y = (index / COLUMNS + 0.5f) * cellHeight;
			drawDay(canvas, x, y, cellWidth, cellHeight, mSelYear, mSelMonth, day, day == mSelDay);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0 && getHeight() > 0) {
			int column = (int) (event.getX() / (getWidth() / (float) COLUMNS));
			int row = (int) (event.getY() / (getHeight() / (float) ROWS));
			// Inverts the draw mapping: row 1, column 5 with first column 3 gives 7 + 5 - 3 + 1 =
			// 10. Blank cells give days outside 1 to daysInMonth and are ignored.
			int day = row * COLUMNS + column - firstColumn() + 1;
			if (day >= 1 && day <= daysInMonth()) {
				mSelDay = day;
				updateTexts();
				invalidate();
				if (dateClick != null) {
					dateClick.onClickOnDate();
				}
			}
		}
		// Returns true for every event so the view keeps receiving the gesture through ACTION_UP.
		return true;
	}
}
