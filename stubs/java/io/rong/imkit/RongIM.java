// Plain stand-in for the RongCloud IM kit's RongIM, for the project's callers; the real kit is an
// Android-only binary talking to RongCloud's IM servers, which are not here. It keeps the context
// and the message types and templates registered (so a test can see them); with no server a connect
// never completes, so the status stays DISCONNECTED and nothing is sent. A conversation is opened
// as the kit does it: a rong:// VIEW intent.
package io.rong.imkit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class RongIM {

	public interface LocationProvider {

		interface LocationCallback {
		}
	}

	private static final RongIM INSTANCE = new RongIM();

	private static final List<Class<? extends MessageContent>> messageTypes = new ArrayList<Class<? extends MessageContent>>();
	private static final List<IContainerItemProvider.MessageProvider<?>> messageTemplates = new ArrayList<IContainerItemProvider.MessageProvider<?>>();

	public static void init(Context context) {
		RongContext.init(context);
	}

	public static RongIM getInstance() {
		return INSTANCE;
	}

	public static void registerMessageType(Class<? extends MessageContent> type) {
		messageTypes.add(type);
	}

	public static void registerMessageTemplate(IContainerItemProvider.MessageProvider<?> template) {
		messageTemplates.add(template);
	}

	public static List<Class<? extends MessageContent>> getMessageTypes() {
		return messageTypes;
	}

	public static List<IContainerItemProvider.MessageProvider<?>> getMessageTemplates() {
		return messageTemplates;
	}

	public static void connect(String token, RongIMClient.ConnectCallback callback) {
	}

	public RongIMClient.ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
		return RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
	}

	public void sendMessage(Message message, String pushContent, String pushData,
			IRongCallback.ISendMessageCallback callback) {
	}

	public void refreshUserInfoCache(UserInfo userInfo) {
		RongContext.getInstance().putUserInfo(userInfo);
	}

	public void startConversation(Context context, Conversation.ConversationType type, String targetId, String title) {
		Uri uri = Uri.parse("rong://" + context.getApplicationInfo().packageName).buildUpon()
				.appendPath("conversation").appendPath(type.name().toLowerCase())
				.appendQueryParameter("targetId", targetId).appendQueryParameter("title", title).build();
		context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
}
