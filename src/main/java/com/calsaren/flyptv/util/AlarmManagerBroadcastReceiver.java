/*
 * Schedules and cancels one wake-up alarm whose broadcast comes back to this receiver, which then
 * posts FloatWindow.wakeATask.execute() to FloatWindow.timerHandler. Both methods build the same
 * action, component and request code, so their PendingIntents match.
 */
package com.calsaren.flyptv.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calsaren.flyptv.FloatWindow;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {

	public static final String ONE_TIME = "com.calsaren.onetime";
	public final static String MULTI_TIME = "com.calsaren.multitime";
	public final static String PLAY_RING = "playring";
	public final static String TIMER_COUNT = "count";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(ONE_TIME)) {
			// The task is started from the handler's thread, not directly inside onReceive.
			FloatWindow.timerHandler.post(new Runnable() {
				public void run() {
					FloatWindow.wakeATask.execute();
				}
			});
		}
	}

	public void CancelAlarm(Context context) {
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		intent.setAction(ONE_TIME);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}

	public void setOnetimeTimer(Context context, long milli) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		intent.setAction(ONE_TIME);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
		// milli is wall-clock time in epoch milliseconds; a later call replaces this alarm, since
		// the PendingIntent is the same.
		am.set(AlarmManager.RTC_WAKEUP, milli, pi);
	}
}
