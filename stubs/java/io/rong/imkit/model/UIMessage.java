// Plain stand-in for the RongCloud IM kit's UIMessage (a message as the chat list shows it), for the
// project's callers.
package io.rong.imkit.model;

import io.rong.imlib.model.Message;

public class UIMessage {

	private final Message message;

	private UIMessage(Message message) {
		this.message = message;
	}

	public static UIMessage obtain(Message message) {
		return new UIMessage(message);
	}

	public Message.MessageDirection getMessageDirection() {
		return message.getMessageDirection();
	}
}
