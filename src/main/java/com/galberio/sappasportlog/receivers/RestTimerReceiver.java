package com.galberio.sappasportlog.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galberio.sappasportlog.utils.SharedPrefsUtils;
import com.galberio.sappasportlog.views.utils.NotificationUtils;

/**
 * Fired by the rest timer's alarm when the rest is over; tells the user with a notification,
 * with the sound and vibration chosen in the settings. The "time" extra is the rest length in
 * milliseconds.
 */
public class RestTimerReceiver extends BroadcastReceiver {
	private static final String TAG = RestTimerReceiver.class.getSimpleName();

	/**
	 * Android's pattern format: wait 0 ms, vibrate 500, pause 300, vibrate 500.
	 */
	private static final long[] VIBRATE_PATTERN = {0, 500, 300, 500};

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra reads as 0 ms.
		long time = intent.getLongExtra("time", 0);
		Log.d(TAG, "onReceive(), time " + time);
		long[] pattern = SharedPrefsUtils.getVibrateRestTimer(context) ? VIBRATE_PATTERN : null;
		NotificationUtils.createRestTimerNotification(context, time, pattern,
				SharedPrefsUtils.getRestTimerNotificationSound(context));
	}
}
