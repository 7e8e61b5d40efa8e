// Plain stand-in for the RongCloud IM library's Message (a chat message: where it goes and its
// body), for the project's callers.
package io.rong.imlib.model;

public class Message {

	public enum MessageDirection {
		SEND, RECEIVE
	}

	private String targetId;
	private Conversation.ConversationType conversationType;
	private MessageContent content;
	private MessageDirection messageDirection;

	/** a message the app is about to send */
	public static Message obtain(String targetId, Conversation.ConversationType type, MessageContent content) {
		Message message = new Message();
		message.targetId = targetId;
		message.conversationType = type;
		message.content = content;
		message.messageDirection = MessageDirection.SEND;
		return message;
	}

	public String getTargetId() {
		return targetId;
	}

	public Conversation.ConversationType getConversationType() {
		return conversationType;
	}

	public MessageContent getContent() {
		return content;
	}

	public MessageDirection getMessageDirection() {
		return messageDirection;
	}
}
