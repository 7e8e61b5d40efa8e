/*
 * Adds pull gestures to a ScrollView: a drag that ends more than PULL_DISTANCE pixels lower than
 * it began, while scrolled to the top, calls onRefresh, and one that ends that far higher, while
 * at the bottom, calls onLoadMore. The start point is recorded in onInterceptTouchEvent as well as
 * onTouchEvent, because when a child takes the DOWN event the ScrollView only sees it through
 * interception. Scroll changes go unchanged to an optional ScrollViewListener.
 */
package com.velnorel.privatization.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * 可下拉刷新、上拉加载更多的 ScrollView
 */
public class PullScrollView extends ScrollView {

	public interface RefreshListener {
		void onRefresh();

		void onLoadMore();
	}

	public interface ScrollViewListener {
		void onScrollChanged(View scrollView, int x, int y, int oldx, int oldy);
	}

	// 触发刷新、加载更多需要拖动的距离（px）
	private static final int PULL_DISTANCE = 150;

	private RefreshListener refreshListener;

	private ScrollViewListener scrollViewListener;

	private boolean refreshEnabled = true;

	private boolean loadMoreEnabled = true;

	/**
	 * Y of the last ACTION_DOWN; the UP branch measures the drag from it.
	 */
	private float downY;

	public PullScrollView(Context context) {
		super(context);
	}

	public PullScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRefreshListener(RefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	public void setRefreshEnabled(boolean refreshEnabled) {
		this.refreshEnabled = refreshEnabled;
	}

	public void setLoadMoreEnabled(boolean loadMoreEnabled) {
		this.loadMoreEnabled = loadMoreEnabled;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}

	/**
	 * True when the visible bottom reaches the content's height, or when there is no child; e.g.
	 * scrollY 900 plus height 600 reaches a 1500 px child.
	 */
	private boolean isAtBottom() {
		View child = getChildAt(0);
		return child == null || getScrollY() + getHeight() >= child.getHeight();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			// Positive for a downward drag: down at 100 and up at 300 gives 200, a refresh if at
			// the top; down at 400 and up at 200 gives -200, a load-more if at the bottom. Refresh
			// is tested first, so one gesture fires at most one callback.
			float dy = ev.getY() - downY;
			if (refreshListener != null) {
				// 在顶部下拉刷新，在底部上拉加载更多
				if (refreshEnabled && getScrollY() == 0 && dy > PULL_DISTANCE) {
					refreshListener.onRefresh();
				} else if (loadMoreEnabled && isAtBottom() && dy < -PULL_DISTANCE) {
					refreshListener.onLoadMore();
				}
			}
			break;
		default:
			break;
		}
		// Every path passes the event on, so normal scrolling and flinging still happen alongside
		// the pull checks.
		return super.onTouchEvent(ev);
	}
}
