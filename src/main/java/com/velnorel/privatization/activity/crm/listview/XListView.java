/*
 * A list view with a pull-down refresh header and a tap-or-scroll load-more footer, driven by a
 * shared PullRefreshHelper. The list registers itself as its own scroll listener and passes touch
 * and scroll events to the helper. A caller's scroll listener is kept in the helper and still
 * called. The refresh and load callbacks reach the XListViewListener, and the many aliases map
 * onto a few helper calls.
 */
package com.velnorel.privatization.activity.crm.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 支持下拉刷新、上拉加载更多的ListView.
 * 头部显示刷新状态与上次刷新时间，底部为"加载更多"；下拉超过阈值松手或滑到底部时回调监听器.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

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
		/**
		 * Called by the helper after every onScroll when the registered scroll listener implements
		 * this interface; the defaults let callers implement only the methods they need.
		 */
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
	/** 头部、底部与下拉、加载的状态（与XExpandableListView共用） */
	private PullRefreshHelper mHelper;

	public XListView(Context context) {
		super(context);
		// Every constructor builds the helper before anything else can call into it.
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
		// The callbacks read the listener when they run, so it may be set after construction; with
		// none set, refresh and load do nothing.
		mHelper = new PullRefreshHelper(context, this, new Runnable() {
			@Override
			public void run() {
				if (mListViewListener != null) {
					mListViewListener.onRefresh();
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				if (mListViewListener != null) {
					mListViewListener.onLoadMore();
				}
			}
		});
		// 须在mHelper建好之后：设置监听时即回调一次onScroll
		super.setOnScrollListener(this);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer has to be added before the adapter is set; the helper makes sure it is added
		// only once, even across later setAdapter calls.
		mHelper.addFooterOnce();
		super.setAdapter(adapter);
	}

	/** 是否允许下拉刷新 */
	public void setPullRefreshEnable(boolean enable) {
		mHelper.setPullRefreshEnable(enable);
	}

	/** 是否允许上拉加载 */
	public void setPullLoadEnable(boolean enable) {
		mHelper.setPullLoadEnable(enable);
	}

	/** 没有更多数据时禁止上拉加载 */
	public void disablePullLoad() {
		// This and the following enable and disable aliases only toggle the helper's load flag and
		// footer visibility.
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
		// Clears a running load and hides the footer; the next load needs setPullLoadEnable(true)
		// or one of its aliases.
		mHelper.markNoMoreData();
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
		// Call once refreshed data is in, or the header stays open and further pulls can't start a
		// new refresh.
		mHelper.stopRefresh();
	}

	/** 结束加载更多 */
	public void stopLoadMore() {
		// Call once a page has loaded, or the footer stays busy and no further load starts.
		mHelper.stopLoadMore();
	}

	/** 设置上次刷新时间 */
	public void setRefreshTime(String time) {
		mHelper.setRefreshTime(time);
	}

	public void setXListViewListener(XListViewListener l) {
		mListViewListener = l;
	}

	public boolean isRefreshing() {
		return mHelper.isRefreshing();
	}

	public boolean isLoadingMore() {
		return mHelper.isLoadingMore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The helper handles the event first and the list's normal handling still runs, so a drag
		// at the top both grows the header and scrolls.
		mHelper.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// The list stays registered as its own scroll listener; the caller's listener is stored in
		// the helper and called after the helper's own handling.
		mHelper.setOnScrollListener(l);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mHelper.onScrollStateChanged(view, scrollState);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		mHelper.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	public void stopRefreshing() {
		// Aliases kept beside stopRefresh and stopLoadMore; they act the same.
		stopRefresh();
	}

	public void stopLoadingMore() {
		stopLoadMore();
	}
}
