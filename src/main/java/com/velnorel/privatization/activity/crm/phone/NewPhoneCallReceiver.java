/*
 * Keeps the number of the call in progress in PhoneStateHolder, on top of the base call-state
 * handling.
 */
package com.velnorel.privatization.activity.crm.phone;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 通话状态接收器基类（新版弹屏用）：在基类的状态换算之外，
 * 把当前通话的号码记到 PhoneStateHolder，通话结束时清空。
 */
public abstract class NewPhoneCallReceiver extends PhonecallReceiver {

	@Override
	protected void onCallStateChanged(Context context, int state, String number) {
		// Stored before the base class fires its callbacks; when the state broadcast has no
		// number, the one saved from the outgoing-call broadcast is used.
		PhoneStateHolder.setPhoneNumber(state == TelephonyManager.CALL_STATE_IDLE ? null
				: number != null ? number : savedNumber);
		super.onCallStateChanged(context, state, number);
	}
}
