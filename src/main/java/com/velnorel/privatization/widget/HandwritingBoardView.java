/*
 * Each touch sequence becomes one Path in strokes, drawn in onDraw with a shared 6 px black paint;
 * undo and redo move the last Path between strokes and undone, which act as two stacks.
 */
package com.velnorel.privatization.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A board to sign on with a finger. Each stroke can be undone and redone; getBitmap draws the
 * strokes on white, or returns null while the board is empty.
 */
public class HandwritingBoardView extends View {

	private final List<Path> strokes = new ArrayList<Path>();
	private final List<Path> undone = new ArrayList<Path>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path current;

	public HandwritingBoardView(Context context) {
		this(context, null);
	}

	public HandwritingBoardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6f);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			current = new Path();
			current.moveTo(event.getX(), event.getY());
			// The stroke joins the list on the press, so even a tap without movement counts; a new
			// stroke empties the redo stack.
			strokes.add(current);
			undone.clear();
			break;
		case MotionEvent.ACTION_MOVE:
			if (current != null) {
				current.lineTo(event.getX(), event.getY());
			}
			break;
		default:
			// UP, CANCEL and any other unmasked action code end the stroke; later MOVE events are
			// ignored until the next DOWN.
			current = null;
			break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Path stroke : strokes) {
			canvas.drawPath(stroke, paint);
		}
	}

	public void undo() {
		if (!strokes.isEmpty()) {
			// E.g. with strokes A, B, C, two undos leave A with undone holding C, B, and one redo
			// restores B.
			undone.add(strokes.remove(strokes.size() - 1));
			invalidate();
		}
	}

	public void redo() {
		if (!undone.isEmpty()) {
			strokes.add(undone.remove(undone.size() - 1));
			invalidate();
		}
	}

	public Bitmap getBitmap() {
		if (strokes.isEmpty()) {
			return null;
		}
		// Falls back to 480 by 320 before layout; paths keep view coordinates, so strokes beyond
		// the bitmap are cut off.
		int width = getWidth() > 0 ? getWidth() : 480;
		int height = getHeight() > 0 ? getHeight() : 320;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		for (Path stroke : strokes) {
			canvas.drawPath(stroke, paint);
		}
		return bitmap;
	}
}
