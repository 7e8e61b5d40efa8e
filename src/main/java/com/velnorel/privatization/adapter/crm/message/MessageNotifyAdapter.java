/*
 * Backs a list view of notification messages, where each row shows the sender's avatar and name, a
 * type label, a title, a timestamp, an unread marker and a body text. getView inflates a row once,
 * caches its child views in a ViewHolder kept as the view's tag, and rebinds that holder whenever
 * the row is reused. When JsonUtils reports both sumUp and plan in an item's record content, the
 * body is rebuilt as a two-part summary whose localized headings depend on a period marker in the
 * item's content. load appends items, refresh swaps the list, and readAllMessage clears every
 * unread flag; each then calls notifyDataSetChanged so the list redraws.
 */
package com.velnorel.privatization.adapter.crm.message;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.d.a.r;
import com.velnorel.privatization.R;
import com.velnorel.privatization.model.pushchat.MessageNotifyEntityItem;
import com.velnorel.privatization.utils.JsonUtils;
import com.velnorel.privatization.utils.ImageLoader;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.widget.RoundedImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MessageNotifyAdapter extends BaseAdapter {

	private Context _context;
	/**
	 * Kept by reference, so load appends into the caller's own list and needs it to be mutable,
	 * while refresh replaces the reference itself.
	 */
	private List<MessageNotifyEntityItem> _list;

	/**
	 * Child views of one row, looked up once when the row is inflated so that reused rows skip
	 * findViewById.
	 */
	private class ViewHolder {
		private TextView contentText;
		private RoundedImageView avatarImg;
		private TextView nameText;
		private TextView contentTitleText;
		private TextView timeText;
		private View readIndicator;
		private RelativeLayout contentLayout;
		private TextView messageTypeText;
	}

	public MessageNotifyAdapter(Context context,
			List<MessageNotifyEntityItem> list) {
		this._context = context;
		this._list = list;
	}

	@Override
	public int getCount() {
		return this._list.size();
	}

	@Override
	public Object getItem(int position) {
		return this._list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id does not stay with its item when the list
		// changes.
		return position;
	}

	/**
	 * Flags are changed on the items in place, so every row's read indicator is hidden on the next
	 * redraw.
	 */
	public void readAllMessage() {
		for (MessageNotifyEntityItem item : _list) {
			item.setUnRead(false);
		}

		this.notifyDataSetChanged();
	}

	/**
	 * Appends a further page, for example 20 shown rows plus 10 loaded items gives 30 rows.
	 */
	public void load(List<MessageNotifyEntityItem> list) {

		_list.addAll(list);
		this.notifyDataSetChanged();
	}

	/**
	 * Later load calls append to this new list, not to the one it replaced.
	 */
	public void refresh(List<MessageNotifyEntityItem> list) {
		_list = list;
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// A row is inflated only when no recycled view is offered; with a null root the layout's
		// own root parameters are not applied.
		if (convertView == null) {
			convertView = LayoutInflater.from(_context).inflate(
					R.layout.message_notify_listview_item, null);
			holder = new ViewHolder();
			holder.contentText = (TextView) convertView
					.findViewById(R.id.message_notity_listview_item_content_tv);
			holder.avatarImg = (RoundedImageView) convertView
					.findViewById(R.id.message_notity_listview_item_head_img);
			holder.nameText = (TextView) convertView
					.findViewById(R.id.message_notity_listview_item_name_tv);
			holder.contentTitleText = (TextView) convertView
					.findViewById(R.id.message_notity_listview_item_content_title_tv);
			holder.timeText = (TextView) convertView
					.findViewById(R.id.message_notity_listview_item_time_tv);
			holder.readIndicator = convertView
					.findViewById(R.id.message_notity_listview_item_isread_view);
			holder.contentLayout = (RelativeLayout) convertView
					.findViewById(R.id.message_notity_listview_item_content_layout);

			holder.messageTypeText = (TextView) convertView
					.findViewById(R.id.message_notity_listview_item_message_type_tv);

			// Stored so the else branch can recover the same holder when this view is recycled.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String recordContent;

		recordContent = _list.get(position).getRecordContent();

		// Content lacking either key is shown unchanged.
		if (JsonUtils.contains(recordContent, "sumUp")
				&& JsonUtils.contains(recordContent, "plan")) {
			Map<String, String> summaryMap = JsonUtils.parseMap(recordContent);

			// The item's content, also shown as the title, picks the heading pair: a weekly item
			// with sumUp "done A" and plan "do B" becomes the summaryThisWeek heading, "：",
			// newline, done A, newline, the planOfNextWeek heading, "：", newline, do B.
			String reportPeriod = _list.get(position).getContent();
			if (reportPeriod.contains("【月报】")) {
				recordContent = LocaleStrings.getString("summaryThisMonth")
						+ "：\n" + summaryMap.get("sumUp")
						+ "\n"
						+ LocaleStrings.getString("planOfNextMonth")
						+ "："
						+ "\n"
						+ summaryMap
								.get("plan");
			} else if (reportPeriod.contains("【周报】")) {
				recordContent = LocaleStrings.getString("summaryThisWeek")
						+ "：\n" + summaryMap.get("sumUp")
						+ "\n"
						+ LocaleStrings.getString("planOfNextWeek")
						+ "："
						+ "\n"
						+ summaryMap
								.get("plan");
			} else if (reportPeriod.contains("【日报】")) {
				recordContent = LocaleStrings.getString("summaryToday") + "："
						+ "\n" + summaryMap.get("sumUp")
						+ "\n"
						+ LocaleStrings.getString("planOfTomorrow")
						+ "："
						+ "\n"
						+ summaryMap
								.get("plan");
			} else {
				// Content with no month, week or day marker gets the generic sumUp and plan
				// headings.
				recordContent = LocaleStrings.getString("sumUp")
						+ "："
						+ "\n"
						+ summaryMap.get("sumUp")
						+ "\n"
						+ LocaleStrings.getString("plan")
						+ "："
						+ "\n"
						+ summaryMap.get("plan");
			}

		}

		holder.contentText.setText(recordContent);

		// Size 0 hides an empty body, and size 14 must be set again because a recycled row may
		// have been shrunk for an earlier item.
		if (TextUtils.isEmpty(recordContent)) {
			holder.contentText.setTextSize(0);
		} else {
			holder.contentText.setTextSize(14);
		}

		// The time is read as epoch milliseconds and formatted in the device's default time zone.
		holder.timeText.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date(_list.get(position).getTime())));
		holder.contentTitleText.setText(_list.get(position).getContent());
		holder.nameText.setText(_list.get(position).getSender());
		holder.messageTypeText.setText(getMessageType(_list.get(position)
				.getMsgType()));

		showAvatarImg(_list.get(position).getSenderHeadImg(), holder.avatarImg);

		// Both branches are needed because a recycled row may still show the previous item's
		// state.
		if (_list.get(position).isUnRead()) {
			holder.readIndicator.setVisibility(View.VISIBLE);
		} else {
			holder.readIndicator.setVisibility(View.GONE);
		}

		// The cast requires the row layout's background to be a GradientDrawable; its fill is set
		// to white on every bind.
		GradientDrawable drawable = (GradientDrawable) holder.contentLayout
				.getBackground();
		drawable.setColor(Color.WHITE);

		return convertView;
	}

	/**
	 * Several codes share one label, such as the four at_me codes, the three task codes and the
	 * three approval codes; null or unknown codes fall through to the other-notice label.
	 */
	public String getMessageType(String type) {
		if ("at_me_activity".equals(type) || "at_me_fresh".equals(type)
				|| "at_me_approval".equals(type) || "at_me_message".equals(type)) {
			return LocaleStrings.getString("@meMsg");
		} else if ("comment".equals(type)) {
			return LocaleStrings.getString("commentNotice");
		} else if ("like_me".equals(type)) {
			return LocaleStrings.getString("likeNotice");
		} else if ("todo_event_reminder".equals(type)) {
			return LocaleStrings.getString("notificationType_toDoMsg");
		} else if ("new_task".equals(type) || "task_message".equals(type)
				|| "task_update".equals(type)) {
			return LocaleStrings.getString("notificationType_taskMsg");

		} else if ("approval".equals(type) || "approval_update".equals(type)
				|| "approval_message".equals(type)) {
			return LocaleStrings.getString("notificationType_approvalMsg");
		} else if ("assign_reminder".equals(type)) {
			return LocaleStrings.getString("notificationType_assignMsg");
		} else if ("share_reminder".equals(type)) {
			return LocaleStrings.getString("notificationType_shareMsg");
		} else if ("customized_reminder".equals(type)) {
			return LocaleStrings.getString("systemMessageNotice");
		} else if ("system_announcement".equals(type)) {
			return LocaleStrings.getString("systemAnnouncement");
		} else {
			return LocaleStrings.getString("notificationTypes.otherNotice");
		}
	}

	/**
	 * Shows the sender's avatar, or the default avatar when no URL is given.
	 */
	private void showAvatarImg(String imageUrl, ImageView imageView) {

		// A null or empty URL shows the bundled default avatar through r; any other URL goes to
		// ImageLoader, with the default avatar passed as both of its drawable arguments.
		if (imageUrl == null || "".equals(imageUrl)) {
			r.a(_context).a(R.drawable.default_avatar)
					.a(R.drawable.default_avatar)
					.b(R.drawable.default_avatar).a(imageView);
		} else {
			ImageLoader.display(_context, imageView, imageUrl,
					R.drawable.default_avatar, R.drawable.default_avatar);
		}
	}
}
