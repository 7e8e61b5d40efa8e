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
 * 周视图日历：一行 7 天（周日至周六），点击选中某一天，有活动的日子下方画一个点
 */
public class WeekDateView extends View {

	private static final int COLUMNS = 7;

	private int mSelYear;
	private int mSelMonth;
	private int mSelDay;
	private List<String> daysHasThingList = new ArrayList<String>();
	private TextView dateText;
	private TextView weekText;
	private WeekDateClick weekDateClick;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public WeekDateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTodayValues();
	}

	/** 点击某一天的回调 */
	public interface WeekDateClick {
		void onClickOnWeekDate();
	}

	public void setWeekDateClick(WeekDateClick weekDateClick) {
		this.weekDateClick = weekDateClick;
	}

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

	/** 上一周 */
	public void onLeftClick() {
		moveDays(-7);
	}

	/** 下一周 */
	public void onRightClick() {
		moveDays(7);
	}

	public void setTodayToView() {
		setTodayValues();
		updateTexts();
		invalidate();
	}

	private void setTodayValues() {
		Calendar today = Calendar.getInstance();
		setSelected(today);
	}

	private void setSelected(Calendar calendar) {
		mSelYear = calendar.get(Calendar.YEAR);
		mSelMonth = calendar.get(Calendar.MONTH);
		mSelDay = calendar.get(Calendar.DAY_OF_MONTH);
	}

	private Calendar selected() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(mSelYear, mSelMonth, mSelDay);
		return calendar;
	}

	private void moveDays(int days) {
		Calendar calendar = selected();
		calendar.add(Calendar.DAY_OF_MONTH, days);
		setSelected(calendar);
		updateTexts();
		invalidate();
	}

	/** 本周第 column 天（周日为 0） */
	private Calendar dayOfColumn(int column) {
		Calendar calendar = selected();
		calendar.add(Calendar.DAY_OF_MONTH, column - (calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY));
		return calendar;
	}

	private void updateTexts() {
		if (dateText != null) {
			dateText.setText(mSelYear + "-" + pad(mSelMonth + 1));
		}
		if (weekText != null) {
			weekText.setText(String.valueOf(selected().get(Calendar.WEEK_OF_YEAR)));
		}
	}

	private static String pad(int value) {
		return value < 10 ? "0" + value : String.valueOf(value);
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
			float x = (column + 0.5f) * cellWidth;
			float y = height / 2;
			boolean isSelected = day.get(Calendar.DAY_OF_MONTH) == mSelDay;
			if (isSelected) {
				paint.setColor(Color.rgb(0x2E, 0x7D, 0xD2));
				canvas.drawCircle(x, y, Math.min(cellWidth, height) / 2.5f, paint);
				paint.setColor(Color.WHITE);
			} else {
				paint.setColor(Color.DKGRAY);
			}
			canvas.drawText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)), x, y + paint.getTextSize() / 3, paint);
			String key = day.get(Calendar.YEAR) + "-" + pad(day.get(Calendar.MONTH) + 1) + "-"
					+ pad(day.get(Calendar.DAY_OF_MONTH));
			if (daysHasThingList.contains(key)) {
				paint.setColor(Color.rgb(0xF5, 0x7C, 0x00));
				canvas.drawCircle(x, y + height / 3, height / 16, paint);
			}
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
