// Plain stand-in for the RongCloud IM kit's IContainerItemProvider; its MessageProvider is the
// template that draws one message type in the chat list, for the project's callers.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;

import io.rong.imkit.model.UIMessage;
import io.rong.imlib.model.MessageContent;

public interface IContainerItemProvider {

	abstract class MessageProvider<T extends MessageContent> implements IContainerItemProvider {

		public abstract View newView(Context context, ViewGroup group);

		public abstract void bindView(View view, int position, T content, UIMessage message);

		public abstract Spannable getContentSummary(T data);

		public abstract void onItemClick(View view, int position, T content, UIMessage message);

		public void onItemLongClick(View view, int position, T content, UIMessage message) {
		}
	}
}
