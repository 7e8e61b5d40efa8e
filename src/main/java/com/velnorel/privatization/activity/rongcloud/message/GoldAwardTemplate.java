/*
 * RongIM provider for GoldAwardMessage. Each message renders as a bare TextView holding its
 * content, the conversation summary is the localized gold reward label in brackets, and clicks do
 * nothing.
 */
package com.velnorel.privatization.activity.rongcloud.message;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnorel.privatization.utils.LocaleStrings;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;

/**
 * 会话中金币奖励消息的显示：一行文字.
 */
@ProviderTag(messageContent = GoldAwardMessage.class, showPortrait = true, showProgress = true, centerInHorizontal = false)
public class GoldAwardTemplate extends IContainerItemProvider.MessageProvider<GoldAwardMessage> {

	/**
	 * No layout is inflated; bindView relies on this exact TextView type for its cast.
	 */
	@Override
	public View newView(Context context, ViewGroup group) {
		return new TextView(context);
	}

	@Override
	public void bindView(View view, int position, GoldAwardMessage content, UIMessage message) {
		((TextView) view).setText(content.getContent());
	}

	@Override
	public Spannable getContentSummary(GoldAwardMessage data) {
		// The summary ignores the message data, so every gold award looks the same in the
		// conversation list.
		return new SpannableString("[" + LocaleStrings.getString("goldReward") + "]");
	}

	@Override
	public void onItemClick(View view, int position, GoldAwardMessage content, UIMessage message) {
	}
}
