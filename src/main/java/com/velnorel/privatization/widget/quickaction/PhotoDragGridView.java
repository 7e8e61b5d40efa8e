/*
 * Reports a reorder request: while dragging is allowed, a long press remembers the item's
 * position, and the next release over a different item calls OnChangeListener.onChange with both
 * positions. The long-press hook is installed by setOnChangeListener, so dragging needs that call
 * as well as setIsAllowDrag(true). The grid moves nothing itself; changing the adapter is left to
 * the listener.
 */
package com.velnorel.privatization.widget.quickaction;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class PhotoDragGridView extends GridView {

	public PhotoDragGridView(Context context) {
		super(context);
	}

	public PhotoDragGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Told when a long-pressed photo is dropped on another position.
	 */
	public interface OnChangeListener {
		void onChange(int from, int to);
	}

	private boolean allowDrag = false;
	private OnChangeListener onChangeListener;
	/**
	 * Position from the long press, or INVALID_POSITION when no drag is pending.
	 */
	private int dragFrom = INVALID_POSITION;

	public void setIsAllowDrag(boolean allowDrag) {
		this.allowDrag = allowDrag;
	}

	public void setOnChangeListener(OnChangeListener onChangeListener) {
		this.onChangeListener = onChangeListener;
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
				// Returning false lets the long press go on to normal handling.
				if (!PhotoDragGridView.this.allowDrag) {
					return false;
				}
				dragFrom = position;
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(android.view.MotionEvent ev) {
		if (ev.getAction() == android.view.MotionEvent.ACTION_UP && dragFrom != INVALID_POSITION) {
			// pointToPosition gives INVALID_POSITION when the release lands between or outside
			// items.
			int to = pointToPosition((int) ev.getX(), (int) ev.getY());
			int from = dragFrom;
			// Cleared before the checks, so a drop on the same item or on no item simply ends the
			// drag.
			dragFrom = INVALID_POSITION;
			if (onChangeListener != null && to != INVALID_POSITION && to != from) {
				onChangeListener.onChange(from, to);
				// A handled drop is consumed and never reaches GridView.
				return true;
			}
		}
		return super.onTouchEvent(ev);
	}
}
