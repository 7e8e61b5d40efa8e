package com.velnorel.privatization.activity.crm.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 支持下拉刷新、上拉加载更多的ListView.
 * 头部显示刷新状态与上次刷新时间，底部为"加载更多"；下拉超过阈值松手或滑到底部时回调监听器.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	/** 下拉多少像素后松手触发刷新 */
	private static final int PULL_LOAD_MORE_DELTA = 50;
	/** 拖动阻尼 */
	private static final float OFFSET_RADIO = 1.8f;

	/** 刷新、加载更多的监听 */
	public interface XListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/** 同一监听的另一名称 */
	public interface IXListViewListener extends XListViewListener {
	}

	/** 滚动监听，列表滚动时另外回调onScrolling */
	public interface XListViewScrollListener extends OnScrollListener {
		default void onScrolling(View view) {
		}

		@Override
		default void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		default void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	}

	private XListViewListener mListViewListener;
	private OnScrollListener mScrollListener;

	private LinearLayout mHeaderView;
	private TextView mHeaderHintView;
	private TextView mHeaderTimeView;
	private LinearLayout mFooterView;
	private TextView mFooterHintView;

	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;
	private boolean mFooterAdded;
	private float mLastY = -1;
	private int mHeaderHeight;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		super.setOnScrollListener(this);
		mHeaderView = new LinearLayout(context);
		mHeaderView.setOrientation(LinearLayout.VERTICAL);
		mHeaderView.setGravity(Gravity.CENTER);
		mHeaderHintView = new TextView(context);
		mHeaderHintView.setText("下拉刷新");
		mHeaderTimeView = new TextView(context);
		mHeaderView.addView(mHeaderHintView);
		mHeaderView.addView(mHeaderTimeView);
		setHeaderVisibleHeight(0);
		addHeaderView(mHeaderView, null, false);

		mFooterView = new LinearLayout(context);
		mFooterView.setGravity(Gravity.CENTER);
		mFooterHintView = new TextView(context);
		mFooterHintView.setText("查看更多");
		mFooterView.addView(mFooterHintView);
		mFooterView.setVisibility(View.GONE);
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// 底部只加一次，且须在setAdapter之前
		if (!mFooterAdded) {
			mFooterAdded = true;
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	/** 是否允许下拉刷新 */
	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		if (!enable) {
			setHeaderVisibleHeight(0);
		}
	}

	/** 是否允许上拉加载 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (!mEnablePullLoad) {
			mFooterView.setVisibility(View.GONE);
		} else {
			mPullLoading = false;
			mFooterHintView.setText("查看更多");
			mFooterView.setVisibility(View.VISIBLE);
		}
	}

	/** 没有更多数据时禁止上拉加载 */
	public void disablePullLoad() {
		setPullLoadEnable(false);
	}

	public void hideFooter() {
		setPullLoadEnable(false);
	}

	public void showFooter() {
		setPullLoadEnable(true);
	}

	public void enableLoadMore() {
		setPullLoadEnable(true);
	}

	public void disableLoadMore() {
		setPullLoadEnable(false);
	}

	public void resetLoadMore() {
		setPullLoadEnable(true);
	}

	public void setHasMoreData() {
		setPullLoadEnable(true);
	}

	/** 没有更多数据：停止加载，底部不再显示 */
	public void markNoMoreData() {
		mPullLoading = false;
		setPullLoadEnable(false);
	}

	public void setNoMoreData() {
		markNoMoreData();
	}

	public void showNoMore() {
		markNoMoreData();
	}

	public void showNoMoreData() {
		markNoMoreData();
	}

	/** 结束刷新 */
	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			mHeaderHintView.setText("下拉刷新");
			setHeaderVisibleHeight(0);
		}
	}

	/** 结束加载更多 */
	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterHintView.setText("查看更多");
		}
	}

	/** 设置上次刷新时间 */
	public void setRefreshTime(String time) {
		mHeaderTimeView.setText(time);
	}

	public void setXListViewListener(XListViewListener l) {
		mListViewListener = l;
	}

	public boolean isRefreshing() {
		return mPullRefreshing;
	}

	public boolean isLoadingMore() {
		return mPullLoading;
	}

	private void startLoadMore() {
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		mFooterHintView.setText("正在加载...");
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	private void startRefresh() {
		if (mPullRefreshing) {
			return;
		}
		mPullRefreshing = true;
		mHeaderHintView.setText("正在刷新...");
		if (mListViewListener != null) {
			mListViewListener.onRefresh();
		}
	}

	private void setHeaderVisibleHeight(int height) {
		if (height < 0) {
			height = 0;
		}
		mHeaderHeight = height;
		mHeaderView.setPadding(0, height / 2, 0, height / 2);
		mHeaderView.setVisibility(height == 0 && !mPullRefreshing ? View.GONE : View.VISIBLE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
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
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0
					&& (mHeaderHeight > 0 || deltaY > 0)) {
				setHeaderVisibleHeight((int) (mHeaderHeight + deltaY / OFFSET_RADIO));
				mHeaderHintView.setText(mHeaderHeight > PULL_LOAD_MORE_DELTA ? "松开刷新数据" : "下拉刷新");
			}
			break;
		default:
			mLastY = -1;
			if (mEnablePullRefresh && mHeaderHeight > PULL_LOAD_MORE_DELTA) {
				startRefresh();
			} else if (!mPullRefreshing) {
				setHeaderVisibleHeight(0);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滑到底部停下时加载更多
		if (scrollState == SCROLL_STATE_IDLE && getCount() > 0
				&& getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			if (mScrollListener instanceof XListViewScrollListener) {
				((XListViewScrollListener) mScrollListener).onScrolling(this);
			}
		}
	}

	public void stopRefreshing() {
		stopRefresh();
	}

	public void stopLoadingMore() {
		stopLoadMore();
	}
}
