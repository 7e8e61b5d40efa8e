package com.velnorel.privatization.model.crm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 月视图日历：6 行 7 列的日期格子，点击选中某一天，有活动的日子下方画一个点
 */
public class MonthDateView extends View {

	private static final int ROWS = 6;
	private static final int COLUMNS = 7;

	private int mSelYear;
	private int mSelMonth;
	private int mSelDay;
	private List<String> daysHasThingList = new ArrayList<String>();
	private TextView dateText;
	private TextView weekText;
	private DateClick dateClick;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MonthDateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setToday();
	}

	/** 点击某一天的回调 */
	public interface DateClick {
		void onClickOnDate();
	}

	public void setDateClick(DateClick dateClick) {
		this.dateClick = dateClick;
	}

	/** 日期与星期的标题，选中的日期变化时一起更新 */
	public void setTextView(TextView dateText, TextView weekText) {
		this.dateText = dateText;
		this.weekText = weekText;
		updateTexts();
	}

	/** 有活动的日子，"yyyy-MM-dd" */
	public void setDaysHasThingList(List<String> days) {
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

	/** 上一个月 */
	public void onLeftClick() {
		moveMonth(-1);
	}

	/** 下一个月 */
	public void onRightClick() {
		moveMonth(1);
	}

	public void setTodayToView() {
		setToday();
		updateTexts();
		invalidate();
	}

	private void setToday() {
		Calendar today = Calendar.getInstance();
		setSelected(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
	}

	private void moveMonth(int step) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(mSelYear, mSelMonth, 1);
		calendar.add(Calendar.MONTH, step);
		int day = Math.min(mSelDay, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		setSelected(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), day);
		updateTexts();
		invalidate();
	}

	private void setSelected(int year, int month, int day) {
		mSelYear = year;
		mSelMonth = month;
		mSelDay = day;
	}

	private void updateTexts() {
		if (dateText != null) {
			dateText.setText(mSelYear + "-" + pad(mSelMonth + 1));
		}
		if (weekText != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.set(mSelYear, mSelMonth, mSelDay);
			weekText.setText(String.valueOf(calendar.get(Calendar.WEEK_OF_YEAR)));
		}
	}

	/** 本月 1 号在第一行的列号（周日为 0） */
	private int firstColumn() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(mSelYear, mSelMonth, 1);
		return calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
	}

	private int daysInMonth() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(mSelYear, mSelMonth, 1);
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	private String dayKey(int day) {
		return mSelYear + "-" + pad(mSelMonth + 1) + "-" + pad(day);
	}

	private static String pad(int value) {
		return value < 10 ? "0" + value : String.valueOf(value);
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
			if (day == mSelDay) {
				paint.setColor(Color.rgb(0x2E, 0x7D, 0xD2));
				canvas.drawCircle(x, y, Math.min(cellWidth, cellHeight) / 2.5f, paint);
				paint.setColor(Color.WHITE);
			} else {
				paint.setColor(Color.DKGRAY);
			}
			canvas.drawText(String.valueOf(day), x, y + paint.getTextSize() / 3, paint);
			if (daysHasThingList.contains(dayKey(day))) {
				paint.setColor(Color.rgb(0xF5, 0x7C, 0x00));
				canvas.drawCircle(x, y + cellHeight / 3, cellHeight / 16, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0 && getHeight() > 0) {
			int column = (int) (event.getX() / (getWidth() / (float) COLUMNS));
			int row = (int) (event.getY() / (getHeight() / (float) ROWS));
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
		return true;
	}
}
