// Plain stand-in for the RongCloud IM kit's RongIM, for the project's callers; the real kit is an
// Android-only binary talking to RongCloud's IM servers, which are not here. It keeps the context
// and the message types and templates registered (so a test can see them); with no server a connect
// never completes, so the status stays DISCONNECTED (a test may set it) and nothing is sent while
// disconnected; messages sent while connected are kept. A conversation is opened as the kit does it:
// a rong:// VIEW intent. init starts the extension modules (RongExtensionManager) with the default one.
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
		RongExtensionManager.init();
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

	private RongIMClient.ConnectionStatusListener.ConnectionStatus connectionStatus =
			RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
	private final List<Message> sentMessages = new ArrayList<Message>();

	public RongIMClient.ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
		return connectionStatus;
	}

	/** The connection status as the IM server would report it (there is none here, so a test sets it). */
	public void setCurrentConnectionStatus(RongIMClient.ConnectionStatusListener.ConnectionStatus status) {
		this.connectionStatus = status;
	}

	/**
	 * Sends as the kit does while connected: the message is kept (see getSentMessages) and the
	 * callback told it was attached and sent; while disconnected nothing is sent.
	 */
	public void sendMessage(Message message, String pushContent, String pushData,
			IRongCallback.ISendMessageCallback callback) {
		if (connectionStatus != RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
			return;
		}
		sentMessages.add(message);
		if (callback != null) {
			callback.onAttached(message);
			callback.onSuccess(message);
		}
	}

	/** The messages sent so far. */
	public List<Message> getSentMessages() {
		return sentMessages;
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
