/*
 * A vertical LinearLayout that hides or shows its first child by dragging, once setIntercept
 * allows it: onInterceptTouchEvent decides when to take over the gesture and onTouchEvent toggles
 * the state on release.
 */
package com.velnorel.privatization.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * 顶部可收起的布局：第一个子控件为顶部视图，第二个为内容。内容滚到顶时（setIntercept(true)）
 * 才由本布局接管竖向拖动，向上拖收起顶部视图，向下拖展开。
 */
public class DragTopLayout extends LinearLayout {

	private boolean intercept = true;

	private float downY;

	private boolean collapsed = false;

	public DragTopLayout(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public DragTopLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	/**
	 * 内容是否已在顶部，是则允许本布局拦截拖动
	 */
	public void setIntercept(boolean intercept) {
		this.intercept = intercept;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Records the start point without intercepting, so children still receive the press.
			downY = ev.getY();
			return false;
		}
		if (ev.getAction() == MotionEvent.ACTION_MOVE && intercept && getChildCount() > 1) {
			// Needs more than 10 px of travel in the matching direction: from downY 200, a move to
			// 185 (dy -15) is taken over only while expanded.
			float dy = ev.getY() - downY;
			// 顶部展开时向上拖、收起时向下拖才接管
			return (!collapsed && dy < -10) || (collapsed && dy > 10);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The state changes only on release, with no animation: any upward travel collapses and
		// any downward travel expands; returning true in both branches keeps the rest of the
		// gesture coming here.
		if (ev.getAction() == MotionEvent.ACTION_UP && getChildCount() > 1) {
			float dy = ev.getY() - downY;
			if (!collapsed && dy < 0) {
				collapsed = true;
				getChildAt(0).setVisibility(GONE);
			} else if (collapsed && dy > 0) {
				collapsed = false;
				getChildAt(0).setVisibility(VISIBLE);
			}
			return true;
		}
		return true;
	}
}
