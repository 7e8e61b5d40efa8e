/*
 * Turns raw call-state broadcasts into call start, call end and missed-call callbacks for
 * subclasses. onReceive keeps the outgoing number, maps the state text to a TelephonyManager state
 * and passes it to onCallStateChanged. That method compares the new state with the last one to
 * decide which callback to fire.
 */
package com.velnorel.privatization.activity.crm.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * 电话状态广播的基类：把系统的去电广播和通话状态变化（响铃、摘机、空闲）
 * 换算成来电/去电的开始与结束、未接来电，交给子类处理。
 * 一次通话会收到多条广播，每次可能是新的接收器实例，所以状态放在静态变量里。
 */
public abstract class PhonecallReceiver extends BroadcastReceiver {

	/**
	 * Starts at idle, so the first ringing or off-hook broadcast counts as a change.
	 */
	private static int lastState = TelephonyManager.CALL_STATE_IDLE;
	private static Date callStartTime;
	private static boolean isIncoming;
	protected static String savedNumber;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
			// 去电号码只在这条广播里有
			savedNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			return;
		}
		if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
			return;
		}
		String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		// A missing or unknown state string falls through to idle.
		int state = TelephonyManager.CALL_STATE_IDLE;
		if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateStr)) {
			state = TelephonyManager.CALL_STATE_OFFHOOK;
		} else if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateStr)) {
			state = TelephonyManager.CALL_STATE_RINGING;
		}
		onCallStateChanged(context, state, number);
	}

	protected abstract void onIncomingCallStarted(Context ctx, String number, Date start);

	protected abstract void onOutgoingCallStarted(Context ctx, String number, Date start);

	protected abstract void onIncomingCallEnded(Context ctx, String number, Date start, Date end);

	protected abstract void onOutgoingCallEnded(Context ctx, String number, Date start, Date end);

	protected abstract void onMissedCall(Context ctx, String number, Date start);

	/**
	 * 来电：空闲 -> 响铃 -> 摘机（接听）-> 空闲（结束）；响铃后直接空闲为未接来电。
	 * 去电：空闲 -> 摘机 -> 空闲。
	 */
	protected void onCallStateChanged(Context context, int state, String number) {
		// Repeated broadcasts of the same state fire nothing, so each transition is handled once.
		if (lastState == state) {
			return;
		}
		switch (state) {
		case TelephonyManager.CALL_STATE_RINGING:
			isIncoming = true;
			callStartTime = new Date();
			savedNumber = number;
			onIncomingCallStarted(context, number, callStartTime);
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			// Off-hook not reached from ringing means the user dialled, and a null number keeps
			// the one saved from the outgoing-call broadcast. Answering a ringing call fires no
			// callback here.
			if (lastState != TelephonyManager.CALL_STATE_RINGING) {
				isIncoming = false;
				callStartTime = new Date();
				if (number != null) {
					savedNumber = number;
				}
				onOutgoingCallStarted(context, savedNumber, callStartTime);
			} else {
				// 接听：通话时间从接通算起
				isIncoming = true;
				callStartTime = new Date();
			}
			break;
		case TelephonyManager.CALL_STATE_IDLE:
			// Ringing straight to idle counts as a missed call, so a call that rings and is never
			// answered reports no end.
			if (lastState == TelephonyManager.CALL_STATE_RINGING) {
				onMissedCall(context, savedNumber, callStartTime);
			} else if (isIncoming) {
				onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
			} else {
				onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
			}
			break;
		default:
			break;
		}
		// Recorded only after a real change, and the next broadcast is compared against it.
		lastState = state;
	}
}
