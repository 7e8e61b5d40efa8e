/*
 * Binds one day's calendar events to rows that show the title, the start time and a finished mark.
 * notifyDataChanged swaps in another list, and an optional CalendarViewListener is called after
 * each row is bound, with the row's view and its event, so the caller can adjust that row.
 */
package com.velnorel.privatization.adapter.crm.fresh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnorel.privatization.R;
import com.velnorel.privatization.adapter.CalendarViewListener;
import com.velnorel.privatization.model.CalendarEventModel;

import java.util.List;

/**
 * 日历视图中某一天的活动列表
 */
public class CalendarEventAdapter extends BaseAdapter {

	private Context context;
	private List<CalendarEventModel> events;
	private CalendarViewListener listener;

	public CalendarEventAdapter(Context context, List<CalendarEventModel> events) {
		this.context = context;
		this.events = events;
	}

	public void setOnGetViewListener(CalendarViewListener listener) {
		this.listener = listener;
	}

	public void notifyDataChanged(List<CalendarEventModel> events) {
		this.events = events;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list, whether from the constructor or from notifyDataChanged, shows as an empty
		// list.
		return events == null ? 0 : events.size();
	}

	@Override
	public Object getItem(int position) {
		return events.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.calendar_event_day_view_info_list_item, parent, false);
		}
		CalendarEventModel event = events.get(position);
		TextView content = (TextView) convertView.findViewById(R.id.calendar_event_day_view_info_list_content);
		TextView time = (TextView) convertView.findViewById(R.id.calendar_event_day_view_info_list_type);
		ImageView upcoming = (ImageView) convertView.findViewById(R.id.calendar_event_day_view_info_list_upcoming);
		content.setText(event.getTitle());
		// 开始时间 "yyyy-MM-dd HH:mm:ss" 只显示时分
		String start = event.getStart();
		// Characters 11 to 15 of a full start string are the HH:mm part; a string shorter than 16
		// characters, or null, is passed through unchanged.
		time.setText(start != null && start.length() >= 16 ? start.substring(11, 16) : start);
		// Only a finished value of exactly "1" shows the selected box; any other value, null
		// included, shows the empty one.
		upcoming.setImageResource("1".equals(event.getFinished()) ? R.drawable.checkbox_selected
				: R.drawable.checkbox_unselect);
		if (listener != null) {
			listener.onGetView(position, convertView, parent, event);
		}
		return convertView;
	}
}
