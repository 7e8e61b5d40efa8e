// Plain stand-in for the RongCloud IM library's RongIMClient (its callback and status types), for
// the project's callers.
package io.rong.imlib;

public class RongIMClient {

	public enum ErrorCode {
	}

	public interface ConnectionStatusListener {

		enum ConnectionStatus {
			CONNECTED, DISCONNECTED
		}
	}

	public abstract static class ConnectCallback {

		public abstract void onSuccess(String userId);

		public abstract void onError(ErrorCode errorCode);

		public abstract void onTokenIncorrect();
	}
}
