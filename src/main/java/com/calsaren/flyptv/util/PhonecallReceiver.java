/*
 * Turns phone-state broadcasts into call start and end events for a single static listener.
 * onReceive maps the state extra to a CALL_STATE value. onCallStateChanged compares that value
 * with the static lastState, so only changes are reported. With no listener set, nothing is
 * reported and lastState is left as it was.
 */
package com.calsaren.flyptv.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class PhonecallReceiver extends BroadcastReceiver {
	public interface OnCallListener {
		void onCallStarted();
		void onCallEnded();
	}
	
	private static int lastState = TelephonyManager.CALL_STATE_IDLE;
	private static boolean isIncoming;
	public static OnCallListener mOnCallListener;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// An unrecognised state string leaves CALL_STATE_IDLE.
		String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
		int state = TelephonyManager.CALL_STATE_IDLE;
		if(stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)){
			state = TelephonyManager.CALL_STATE_IDLE;
		}
		else if(stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
			state = TelephonyManager.CALL_STATE_OFFHOOK;
		}
		else if(stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)){
			state = TelephonyManager.CALL_STATE_RINGING;
		}
		onCallStateChanged(context, state);
	}
	
	public static void setOnCallListener(OnCallListener cl){
		mOnCallListener = cl;
	}
	
	public void onCallStateChanged(Context context, int state) {
		if (lastState != state && mOnCallListener != null) {
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				isIncoming = true;
				mOnCallListener.onCallStarted();
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// Going off-hook straight after ringing means an incoming call was answered, and
				// that call was already reported as started.
				if (lastState != TelephonyManager.CALL_STATE_RINGING) {
					isIncoming = false;
					mOnCallListener.onCallStarted();
				}
				break;
			// Every route back to idle reports ended; for example, idle, ringing, off-hook, idle
			// yields one start and one end.
			case TelephonyManager.CALL_STATE_IDLE:
				if(lastState == TelephonyManager.CALL_STATE_RINGING) {	
					mOnCallListener.onCallEnded();
				} else if (isIncoming) {
					mOnCallListener.onCallEnded();
				} else {
					mOnCallListener.onCallEnded();
				}
				break;
			}
			lastState = state;
		}
	}
}
