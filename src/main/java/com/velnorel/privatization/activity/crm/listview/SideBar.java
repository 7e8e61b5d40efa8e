/*
 * Draws a column of 27 index letters, A to Z and "#", each in an equal share of the view's height.
 * A touch maps its y to a letter, highlights it, shows it in an optional hint view and reports it
 * to the listener only when the letter changes. Lifting or cancelling clears the highlight and
 * hides the hint.
 */
package com.velnorel.privatization.activity.crm.listview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 列表右侧的字母索引条：按住或滑过某个字母时回调该字母，并在提示框中放大显示
 */
public class SideBar extends View {

	public static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
			"O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	/** 触摸字母变化的监听 */
	public interface SideBarTouchListener {
		void onTouchingLetterChanged(String s);
	}

	private SideBarTouchListener listener;
	private TextView textView;
	/**
	 * Index of the highlighted letter, or -1 when none is touched.
	 */
	private int choose = -1;
	private final Paint paint = new Paint();

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** 显示当前字母的提示框 */
	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	public void setOnTouchingLetterChangedListener(SideBarTouchListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		int width = getWidth();
		// Each letter gets an equal band: a 540-pixel view gives 20 pixels per letter and text 14
		// pixels high.
		int singleHeight = height / LETTERS.length;
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == choose ? Color.WHITE : Color.DKGRAY);
			paint.setAntiAlias(true);
			paint.setTextSize(singleHeight * 0.7f);
			float x = width / 2f - paint.measureText(LETTERS[i]) / 2;
			// x centres the measured letter; y is the band's bottom edge, used as the text
			// baseline.
			float y = singleHeight * (i + 1);
			canvas.drawText(LETTERS[i], x, y, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int height = getHeight();
		// y is scaled to a letter index: at height 540, y=100 gives 100/540*27 = 5, which is "F";
		// a view with no height gives -1.
		int c = height <= 0 ? -1 : (int) (event.getY() / height * LETTERS.length);
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			choose = -1;
			if (textView != null) {
				textView.setVisibility(View.INVISIBLE);
			}
			invalidate();
			return true;
		}
		// Repeated events inside the same band don't call back again, and indexes outside 0 to 26
		// are ignored.
		if (c != choose && c >= 0 && c < LETTERS.length) {
			choose = c;
			if (listener != null) {
				listener.onTouchingLetterChanged(LETTERS[c]);
			}
			if (textView != null) {
				textView.setText(LETTERS[c]);
				textView.setVisibility(View.VISIBLE);
			}
			invalidate();
		}
		// Every event is consumed, so the bar keeps receiving the rest of the gesture.
		return true;
	}
}
