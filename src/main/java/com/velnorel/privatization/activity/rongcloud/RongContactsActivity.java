/*
 * Contact picker that, when started with isReferenceRecord true, sends a record reference to the
 * first chosen colleague as a RongIM private message, then closes. Otherwise, or with nothing
 * chosen, the parent picker's handling runs. The entity id, name and label, and optional content,
 * all come from the launching intent.
 */
package com.velnorel.privatization.activity.rongcloud;

import com.velnorel.privatization.activity.addressbook.SelectAddressBookContactActivity;
import com.velnorel.privatization.activity.rongcloud.message.ModuleRecordReferenceMessage;
import com.velnorel.privatization.model.crm.account.ContactBean;
import com.velnorel.privatization.utils.LocaleStrings;
import com.velnorel.privatization.utils.ToastUtils;

import java.util.List;

import io.rong.imkit.RongIM;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

/**
 * 选一个同事，把记录（entityId、entityName、entityLabel）引用到与他的单聊中（isReferenceRecord 为 true 时）
 */
public class RongContactsActivity extends SelectAddressBookContactActivity {

	@Override
	protected void onUsersChosen(List<ContactBean> chosen) {
		if (!getIntent().getBooleanExtra("isReferenceRecord", false) || chosen.isEmpty()) {
			super.onUsersChosen(chosen);
			return;
		}
		String entityLabel = getIntent().getStringExtra("entityLabel");
		String content = getIntent().getStringExtra("content");
		// When the intent has no content extra, the entity label is used as the message content.
		ModuleRecordReferenceMessage reference = ModuleRecordReferenceMessage.obtain(
				getIntent().getStringExtra("entityId"), getIntent().getStringExtra("entityName"), entityLabel,
				content != null ? content : entityLabel);
		// 用户 id 去掉 "027-" 前缀即会话的 targetId
		String userId = chosen.get(0).getUserId();
		String targetId = userId != null && userId.startsWith("027-") ? userId.substring(4) : userId;
		// If RongIM is not CONNECTED, a toast is shown and the screen stays open; nothing is sent.
		if (!RongIM.getInstance().getCurrentConnectionStatus()
				.equals(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED)) {
			ToastUtils.showToast(this, LocaleStrings.get("networkUnavailable"));
			return;
		}
		// The localized string is the push text. The callbacks do nothing, and finish runs right
		// after this call without waiting for a result.
		RongIM.getInstance().sendMessage(Message.obtain(targetId, Conversation.ConversationType.PRIVATE, reference),
				LocaleStrings.get("referenceModuleRecordMessage"), null, new IRongCallback.ISendMessageCallback() {
					@Override
					public void onAttached(Message message) {
					}

					@Override
					public void onSuccess(Message message) {
					}

					@Override
					public void onError(Message message, RongIMClient.ErrorCode errorCode) {
					}
				});
		finish();
	}
}
