/*
 * Shows one tab per page of a ViewPager's adapter in a horizontal row that this scroll view wraps,
 * so a long row can scroll sideways. setViewPager must come first: it stores the pager that
 * notifyDataSetChanged and updateTabStyles both read, registers a page listener that recolours the
 * tabs, then builds them. Tapping a tab calls setCurrentItem on the pager, and the page selection
 * that follows triggers the recolouring.
 */
package com.velnorel.privatization.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ViewPager 上方的标签条：每页一个标签（取 PagerAdapter 的页标题），点标签切页，当前页的标签高亮
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	private static final int SELECTED_COLOR = Color.rgb(33, 150, 243);
	private static final int NORMAL_COLOR = Color.rgb(102, 102, 102);

	/**
	 * Sole child of the scroll view; its children are the tabs in adapter order, so a child index
	 * equals a page position.
	 */
	private LinearLayout tabsContainer;

	private ViewPager pager;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		// WRAP_CONTENT width lets the row grow wider than the screen, which is what gives the
		// scroll view something to scroll.
		addView(tabsContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Runs on every page change, whether it came from a swipe or a tab tap.
				updateTabStyles();
			}
		});
		notifyDataSetChanged();
	}

	/**
	 * Discards and rebuilds every tab, so call it after the adapter's count or titles change; it
	 * reads pager, so setViewPager must have run. A null adapter leaves an empty strip.
	 */
	public void notifyDataSetChanged() {
		tabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			// Copied into a final local so each click listener keeps its own page index.
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(24, 0, 24, 0);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
		updateTabStyles();
	}

	private void updateTabStyles() {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			TextView tab = (TextView) tabsContainer.getChildAt(i);
			// Only the tab whose index equals the pager's current item gets the selected colour.
			tab.setTextColor(i == pager.getCurrentItem() ? SELECTED_COLOR : NORMAL_COLOR);
		}
	}
}
