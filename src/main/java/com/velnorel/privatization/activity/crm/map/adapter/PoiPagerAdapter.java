/*
 * Builds the swipeable place cards for a ViewPager. instantiateItem inflates one card per BMapPoi
 * from the list given at construction, fills its title, address and distance, wires its click to
 * the card listener, lets the optional binder set up the rest, and adds it to the container. The
 * card view itself is the page key, and isViewFromObject and destroyItem depend on that.
 */
package com.velnorel.privatization.activity.crm.map.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnorel.privatization.R;
import com.velnorel.privatization.model.crm.map.BMapPoi;

import java.util.List;

/**
 * 地图下方可左右滑动的地点卡片：每页一个地点（名称、地址、距离），单击卡片回调 PoiCardClickListener，
 * 卡片上的按钮由 PoiCardBinder 绑定
 */
public class PoiPagerAdapter extends PagerAdapter {

	/** 单击某张卡片 */
	public interface PoiCardClickListener {
		void onClick(int position);
	}

	/** 绑定某张卡片上的控件 */
	public interface PoiCardBinder {
		void bind(int position, View view, ViewGroup parent, BMapPoi item);
	}

	private Context context;
	private List<BMapPoi> pois;
	private PoiCardBinder binder;
	private PoiCardClickListener onCardClickListener;

	public PoiPagerAdapter(Context context, List<BMapPoi> pois, PoiCardBinder binder) {
		this.context = context;
		this.pois = pois;
		this.binder = binder;
	}

	public void setOnCardClickListener(PoiCardClickListener onCardClickListener) {
		this.onCardClickListener = onCardClickListener;
	}

	public BMapPoi getItem(int position) {
		return pois.get(position);
	}

	@Override
	public int getCount() {
		return pois.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		View card = LayoutInflater.from(context).inflate(R.layout.map_poi_card_item, container, false);
		// Distance is shown only when above zero, so 350 reads "350m" and 0 leaves the field
		// blank.
		BMapPoi poi = pois.get(position);
		((TextView) card.findViewById(R.id.map_poi_card_item_title)).setText(poi.getTitle());
		((TextView) card.findViewById(R.id.map_poi_card_item_address)).setText(poi.getAddress());
		((TextView) card.findViewById(R.id.map_poi_card_item_distance))
				.setText(poi.getDistance() > 0 ? poi.getDistance() + "m" : "");
		card.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read at click time, so one set after the cards exist still
				// works, and with no listener set taps do nothing.
				if (onCardClickListener != null) {
					onCardClickListener.onClick(position);
				}
			}
		});
		// The binder runs after the standard fields and the click handler are set, so it can
		// override them, and before the card is attached.
		if (binder != null) {
			binder.bind(position, card, container, poi);
		}
		container.addView(card);
		return card;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
