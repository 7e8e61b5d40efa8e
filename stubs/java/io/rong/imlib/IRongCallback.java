// Plain stand-in for the RongCloud IM library's IRongCallback, for the project's callers.
package io.rong.imlib;

import io.rong.imlib.model.Message;

public interface IRongCallback {

	interface ISendMessageCallback {
		void onAttached(Message message);

		void onSuccess(Message message);

		void onError(Message message, RongIMClient.ErrorCode errorCode);
	}
}
