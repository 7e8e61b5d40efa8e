/*
 * Plain stand-in for the drag-sort list view library's DragSortListView (com.mobeta.android.dslv),
 * for the project's callers. No dragging gesture here: a tap on a row does what the library's
 * click-remove mode does (the RemoveListener gets the row), and drop(from, to) hands a move to
 * the DropListener as a finished drag would.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener dropListener;
	private RemoveListener removeListener;
	private boolean dragEnabled = true;

	public DragSortListView(Context context) {
		super(context);
		init();
	}

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (removeListener != null) {
					removeListener.remove(position);
				}
			}
		});
	}

	public void setDropListener(DropListener dropListener) {
		this.dropListener = dropListener;
	}

	public void setRemoveListener(RemoveListener removeListener) {
		this.removeListener = removeListener;
	}

	public void setDragEnabled(boolean enabled) {
		this.dragEnabled = enabled;
	}

	public boolean isDragEnabled() {
		return dragEnabled;
	}

	/** a finished drag of row from onto row to */
	public void drop(int from, int to) {
		if (dragEnabled && dropListener != null) {
			dropListener.drop(from, to);
		}
	}
}
