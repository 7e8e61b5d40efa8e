// Plain stand-in for the RongCloud IM library's Conversation, for the project's callers.
package io.rong.imlib.model;

public class Conversation {

	public enum ConversationType {
		PRIVATE, DISCUSSION, GROUP, CUSTOMER_SERVICE, PUBLIC_SERVICE
	}
}
