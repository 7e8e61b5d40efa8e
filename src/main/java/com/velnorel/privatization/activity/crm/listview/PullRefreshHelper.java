/*
 * Holds the pull-to-refresh and load-more state for a list and drives its header and footer views.
 * The owning list forwards its touch events and scroll callbacks here. A downward drag at the top
 * grows the header; releasing it past the threshold runs the refresh callback. Stopping at the
 * last row or tapping the footer runs the load-more callback. The refresh and load flags block
 * repeat calls until the owner calls stopRefresh, stopLoadMore or markNoMoreData.
 */
package com.velnorel.privatization.activity.crm.listview;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * XListView与XExpandableListView共用的下拉刷新、上拉加载更多.
 * 头部显示刷新状态与上次刷新时间，底部为"加载更多"；下拉超过阈值松手或滑到底部时回调监听器.
 */
final class PullRefreshHelper {

	/** 下拉多少像素后松手触发刷新 */
	private static final int PULL_LOAD_MORE_DELTA = 50;
	/** 拖动阻尼 */
	private static final float OFFSET_RADIO = 1.8f;

	private final ListView mListView;
	/** 刷新、加载更多时各列表回调自己的监听 */
	private final Runnable mOnRefresh;
	private final Runnable mOnLoadMore;
	private OnScrollListener mScrollListener;

	private final LinearLayout mHeaderView;
	private final TextView mHeaderHintView;
	private final TextView mHeaderTimeView;
	private final LinearLayout mFooterView;
	private final TextView mFooterHintView;

	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;
	private boolean mFooterAdded;
	/**
	 * -1 means no drag is tracked; the next touch event records its raw y as the start.
	 */
	private float mLastY = -1;
	/**
	 * Current visible header height in pixels; it is what the release check compares with the
	 * threshold.
	 */
	private int mHeaderHeight;

	PullRefreshHelper(Context context, ListView listView, Runnable onRefresh, Runnable onLoadMore) {
		mListView = listView;
		mOnRefresh = onRefresh;
		mOnLoadMore = onLoadMore;
		mHeaderView = new LinearLayout(context);
		mHeaderView.setOrientation(LinearLayout.VERTICAL);
		mHeaderView.setGravity(Gravity.CENTER);
		mHeaderHintView = new TextView(context);
		mHeaderHintView.setText("下拉刷新");
		mHeaderTimeView = new TextView(context);
		mHeaderView.addView(mHeaderHintView);
		mHeaderView.addView(mHeaderTimeView);
		// The header starts collapsed and gone, and it is added as a non-selectable header, so it
		// takes list position 0.
		setHeaderVisibleHeight(0);
		listView.addHeaderView(mHeaderView, null, false);

		mFooterView = new LinearLayout(context);
		mFooterView.setGravity(Gravity.CENTER);
		mFooterHintView = new TextView(context);
		mFooterHintView.setText("查看更多");
		mFooterView.addView(mFooterHintView);
		mFooterView.setVisibility(View.GONE);
		mFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
	}

	/** 底部只加一次，且须在setAdapter之前 */
	void addFooterOnce() {
		if (!mFooterAdded) {
			mFooterAdded = true;
			mListView.addFooterView(mFooterView, null, false);
		}
	}

	/** 是否允许下拉刷新 */
	void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		if (!enable) {
			setHeaderVisibleHeight(0);
		}
	}

	/** 是否允许上拉加载 */
	void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (!mEnablePullLoad) {
			mFooterView.setVisibility(View.GONE);
		} else {
			// Re-enabling clears any pending load, so the footer can start a new load even if
			// stopLoadMore was never called.
			mPullLoading = false;
			mFooterHintView.setText("查看更多");
			mFooterView.setVisibility(View.VISIBLE);
		}
	}

	/** 没有更多数据：停止加载，底部不再显示 */
	void markNoMoreData() {
		mPullLoading = false;
		setPullLoadEnable(false);
	}

	/** 结束刷新 */
	void stopRefresh() {
		if (mPullRefreshing) {
			// The flag is cleared before collapsing, because setHeaderVisibleHeight keeps the
			// header visible while a refresh is running.
			mPullRefreshing = false;
			mHeaderHintView.setText("下拉刷新");
			setHeaderVisibleHeight(0);
		}
	}

	/** 结束加载更多 */
	void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterHintView.setText("查看更多");
		}
	}

	/** 设置上次刷新时间 */
	void setRefreshTime(String time) {
		mHeaderTimeView.setText(time);
	}

	boolean isRefreshing() {
		return mPullRefreshing;
	}

	boolean isLoadingMore() {
		return mPullLoading;
	}

	private void startLoadMore() {
		// Does nothing while a load runs or while loading is disabled, so a footer tap and
		// reaching the end can't both start a load.
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		mFooterHintView.setText("正在加载...");
		mOnLoadMore.run();
	}

	private void startRefresh() {
		if (mPullRefreshing) {
			return;
		}
		mPullRefreshing = true;
		mHeaderHintView.setText("正在刷新...");
		mOnRefresh.run();
	}

	private void setHeaderVisibleHeight(int height) {
		if (height < 0) {
			height = 0;
		}
		mHeaderHeight = height;
		// The height is applied as equal top and bottom padding, so a height of 60 gives 30 above
		// and 30 below the hint text.
		mHeaderView.setPadding(0, height / 2, 0, height / 2);
		// A zero-height header is hidden unless a refresh is running, so the "refreshing" text
		// stays on screen until stopRefresh.
		mHeaderView.setVisibility(height == 0 && !mPullRefreshing ? View.GONE : View.VISIBLE);
	}

	/** 列表的onTouchEvent先交给这里，再交给父类 */
	void onTouchEvent(MotionEvent ev) {
		// Catches events whose down was not seen here, such as a move arriving after the sentinel
		// was reset.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header moves only while the list's first row is showing, and only when it is
			// already open or the finger moves down; moving up then shrinks it toward zero.
			if (mEnablePullRefresh && mListView.getFirstVisiblePosition() == 0
					&& (mHeaderHeight > 0 || deltaY > 0)) {
				// Drag distance is damped by 1.8: a 90-pixel pull adds 50 pixels, which is not
				// over the threshold, while 100 pixels adds 55 and a release then refreshes.
				setHeaderVisibleHeight((int) (mHeaderHeight + deltaY / OFFSET_RADIO));
				mHeaderHintView.setText(mHeaderHeight > PULL_LOAD_MORE_DELTA ? "松开刷新数据" : "下拉刷新");
			}
			break;
		// Any action other than down or move, such as up or cancel, ends the drag: past the
		// threshold it refreshes and otherwise the header collapses.
		default:
			mLastY = -1;
			if (mEnablePullRefresh && mHeaderHeight > PULL_LOAD_MORE_DELTA) {
				startRefresh();
			} else if (!mPullRefreshing) {
				setHeaderVisibleHeight(0);
			}
			break;
		}
	}

	void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滑到底部停下时加载更多
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && mListView.getCount() > 0
				&& mListView.getLastVisiblePosition() == mListView.getCount() - 1) {
			startLoadMore();
		}
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			if (mScrollListener instanceof XListView.XListViewScrollListener) {
				((XListView.XListViewScrollListener) mScrollListener).onScrolling(mListView);
			}
		}
	}
}
