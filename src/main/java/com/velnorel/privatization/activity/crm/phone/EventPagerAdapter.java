/*
 * A ViewPager adapter that shows one event per page, taking each event from a map of string fields
 * in the list it is given. Each page view is inflated once per position, kept in viewCache, and
 * bound again on each instantiateItem call. destroyItem only detaches a page from the container.
 * The prior and next buttons on every page move the shared ViewPager one step, or show a "noMore"
 * toast at either end of the list.
 */
package com.velnorel.privatization.activity.crm.phone;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnorel.privatization.R;
import com.velnorel.privatization.utils.DateUtils;
import com.velnorel.privatization.utils.ToastUtils;
import com.velnorel.privatization.utils.LocaleStrings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventPagerAdapter extends PagerAdapter {
	private Context context = null;
	private List<Map<String, String>> items = null;
	/**
	 * The page most recently built by instantiateItem; it is reassigned at the start of each call.
	 */
	private View currentView = null;
	private ViewPager viewPager = null;
	/**
	 * Maps a page position to its inflated view. Entries stay after destroyItem, so returning to a
	 * position reuses the same view and only refreshes its text.
	 */
	private Map<Integer, View> viewCache = null;

	public EventPagerAdapter(Context context,
			List<Map<String, String>> items, ViewPager viewPager) {
		this.context = context;
		this.items = items;
		this.viewPager = viewPager;
		this.viewCache = new HashMap<Integer, View>();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page View itself as the key object, so an identity
		// comparison is enough.
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int pos, Object object) {
		// The view is removed only while it is still attached; its cache entry is kept for reuse.
		View view = viewCache.get(pos);
		if (view != null && view.getParent() != null) {
			container.removeView(view);
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int pos) {
		currentView = viewCache.get(pos);
		if (currentView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			// The page is inflated with a null root, so its layout params come from the container
			// when addView attaches it.
			currentView = inflater.inflate(
					R.layout.fcw_events_viewpager_adapter_layout, null);
		}
		final Map<String, String> infoMap = items.get(pos);
		TextView systemTypeCodetv = (TextView) currentView
				.findViewById(R.id.fcw_ela_systemTypeCode_tv);
		TextView createdOntv = (TextView) currentView
				.findViewById(R.id.fcw_ela_createdOn_tv);
		TextView createdOnHinttv = (TextView) currentView
				.findViewById(R.id.fcw_ela_createdOnHint_tv);
		TextView contenttv = (TextView) currentView
				.findViewById(R.id.fcw_ela_content_tv);
		String systemTypeCode = getTypeLabel(infoMap.get("systemTypeCode"));
		// Only a non-blank type label is written into the type view; a blank one hides the
		// created-on hint instead.
		if (systemTypeCode == null || "".equals(systemTypeCode.trim())) {
			createdOnHinttv.setVisibility(View.INVISIBLE);
		} else {
			systemTypeCodetv.setText(systemTypeCode);
		}

		String createdOn = infoMap.get("createdOn");
		if (createdOn == null || createdOn.trim().equals("")) {
			createdOntv.setText("");
		} else {
			// The separator between date and time is passed to DateUtils: "T" for strings that
			// contain one, otherwise a space.
			if (createdOn.indexOf("T") > -1) {
				createdOntv.setText(DateUtils.formatRelativeTime(context,
						createdOn, "T"));
			} else {
				createdOntv.setText(DateUtils.formatRelativeTime(context,
						createdOn, " "));
			}
		}
		String content = infoMap.get("content");
		contenttv.setText(content == null ? "" : infoMap.get("content"));
		// Lets long content scroll inside the TextView instead of being cut off.
		contenttv.setMovementMethod(ScrollingMovementMethod.getInstance());

		View showPriorEventBtn = currentView
				.findViewById(R.id.fcw_ela_showPriorEvent_btn);
		View showNextEventBtn = currentView
				.findViewById(R.id.fcw_ela_showNextEvent_btn);
		// With zero or one event both buttons are invisible, so no listener is needed.
		if (items.size() > 1) {
			showPriorEventBtn.setVisibility(View.VISIBLE);
			showNextEventBtn.setVisibility(View.VISIBLE);
			showPriorEventBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPriorEvent(v);
				}
			});
			showNextEventBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showNextEvent(v);
				}
			});
		} else {
			showPriorEventBtn.setVisibility(View.INVISIBLE);
			showNextEventBtn.setVisibility(View.INVISIBLE);
		}

		// A cached view can still have a parent. ViewGroup.addView throws IllegalStateException
		// for a child that already has one, so the view is detached first.
		if (currentView.getParent() != null) {
			((ViewGroup) currentView.getParent()).removeView(currentView);
		}

		container.addView(currentView);
		viewCache.put(pos, currentView);

		return currentView;
	}

	private void showPriorEvent(View v) {
		// On the first page no move is made; otherwise the pager animates one page back.
		if (viewPager.getCurrentItem() == 0) {
			ToastUtils.showToast(context, LocaleStrings.getString("noMore"));
		} else {
			viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
		}
	}

	private void showNextEvent(View v) {
		// The last index is getCount() - 1. For example, with 3 events, pressing next on index 2
		// shows the toast.
		if (viewPager.getCurrentItem() == getCount() - 1) {
			ToastUtils.showToast(context, LocaleStrings.getString("noMore"));
		} else {
			viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
		}
	}

	/**
	 * Maps a numeric type code to a localized label. A blank code gives "". Codes 1, 2, 3, 8 and 9
	 * have their own labels. Code 7, any other number, and any text that is not a number all give
	 * "activity". For example, "4" falls to the default case, while " 2" throws
	 * NumberFormatException because it is not trimmed.
	 */
	private String getTypeLabel(String type) {
		String typeLabel = "";
		if (type == null || "".equals(type.trim())) {
			typeLabel = "";
		} else {
			try {
				int t = Integer.valueOf(type);
				switch (t) {
				case 1:
					typeLabel = LocaleStrings.getString("activityTypePhone");
					break;
				case 2:
					typeLabel = LocaleStrings.getString("activityTypeVisit");
					break;
				case 3:
					typeLabel = LocaleStrings.getString("SMS");
					break;
				case 7:
					typeLabel = LocaleStrings.getString("activity");
					break;
				case 8:
					typeLabel = LocaleStrings
							.getString("activityTypeOnlineCommunication");
					break;
				case 9:
					typeLabel = LocaleStrings.getString("activityTypeEmail");
					break;
				default:
					typeLabel = LocaleStrings.getString("activity");
				}
			} catch (NumberFormatException e) {
				typeLabel = LocaleStrings.getString("activity");
			}
		}
		return typeLabel;
	}
}
