/*
 * RongIM provider for NewFileMessage. It renders the file name in a plain TextView, uses the same
 * name in brackets as the conversation summary, and ignores taps.
 */
package com.velnorel.privatization.activity.rongcloud.message.file;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;

/**
 * 会话中文件消息的显示：文件名.
 */
@ProviderTag(messageContent = NewFileMessage.class, showPortrait = true, showProgress = true, centerInHorizontal = false)
public class NewFileTemplate extends IContainerItemProvider.MessageProvider<NewFileMessage> {

	/**
	 * A new TextView for each view; bindView casts back to exactly this type.
	 */
	@Override
	public View newView(Context context, ViewGroup group) {
		return new TextView(context);
	}

	@Override
	public void bindView(View view, int position, NewFileMessage content, UIMessage message) {
		((TextView) view).setText(content.getName());
	}

	@Override
	public Spannable getContentSummary(NewFileMessage data) {
		// A null name gives the summary "[null]" through string concatenation.
		return new SpannableString("[" + data.getName() + "]");
	}

	@Override
	public void onItemClick(View view, int position, NewFileMessage content, UIMessage message) {
	}
}
