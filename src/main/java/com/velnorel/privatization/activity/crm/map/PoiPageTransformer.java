/*
 * Scales and fades each ViewPager card by its distance from the centre, so the current card stays
 * full size and its neighbours shrink and dim.
 */
package com.velnorel.privatization.activity.crm.map;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.velnorel.privatization.activity.crm.map.adapter.PoiPagerAdapter;

/**
 * 地点卡片翻页效果：当前卡片正常大小，两侧的卡片缩小、变淡
 */
public class PoiPageTransformer implements ViewPager.PageTransformer {

	private static final float MIN_SCALE = 0.9f;
	private static final float MIN_ALPHA = 0.6f;

	private final ViewPager viewPager;
	private final PoiPagerAdapter adapter;

	public PoiPageTransformer(ViewPager viewPager, PoiPagerAdapter adapter) {
		this.viewPager = viewPager;
		this.adapter = adapter;
	}

	@Override
	public void transformPage(View page, float position) {
		// Position 0 is the centred card and ±1 the next ones, and clamping keeps further cards at
		// the minimum. At 0.5, scale is 1 - 0.1 × 0.5 = 0.95 and alpha is 1 - 0.4 × 0.5 = 0.8.
		float offset = Math.min(1f, Math.abs(position));
		float scale = 1f - (1f - MIN_SCALE) * offset;
		page.setScaleX(scale);
		page.setScaleY(scale);
		page.setAlpha(1f - (1f - MIN_ALPHA) * offset);
	}
}
