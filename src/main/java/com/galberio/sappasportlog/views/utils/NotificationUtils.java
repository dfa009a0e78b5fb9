/*
 * Builds and posts the two training notifications, both opening TrainingActivity. The ongoing
 * workout notification shows the workout name and exercise count, with a chronometer counting from
 * the workout's start date. The rest timer notification alerts each time it is posted, with
 * optional vibration and sound and maximum priority where supported, and dismisses itself when
 * tapped. Each is posted under a fixed resource id, so posting again replaces the earlier one.
 */
package com.galberio.sappasportlog.views.utils;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.activities.TrainingActivity;
import com.galberio.sappasportlog.persistence.entities.Workout;
import com.galberio.sappasportlog.utils.TimeUtils;

import java.util.Date;

public class NotificationUtils {

	private static final String TAG = NotificationUtils.class.getSimpleName();

	public static void createOngoingWorkoutNotif(Context context, Workout workout, boolean ticker) {
		final String NO_VALUE = "";

		String name = workout.getName();
		String exercises = NO_VALUE;
		// If the exercise list cannot be read, the count falls back to an empty string and the
		// notification is still posted.
		try {
			exercises = String.valueOf(workout.getExercises().size());	
		} catch (Exception e) {
			Log.e(TAG,"Error createOngoingWorkoutNotif",e);			
		}
		// setOnlyAlertOnce keeps repeated posts of this ongoing notification from alerting again;
		// the ticker is added only when the caller asks for it.
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context)
		        .setSmallIcon(R.drawable.ic_status_workout)
		        .setContentTitle(context.getString(R.string.newtraining_notif_workout_title,name))
		        .setContentText(context.getString(R.string.newtraining_notif_workout_content,exercises))
		        .setOnlyAlertOnce(true)
		        .setWhen(workout.getStartDate().getTime())
		        .setUsesChronometer(true)
		        .setOngoing(true);
		if (ticker) {
			mBuilder.setTicker(context.getString(R.string.newtraining_notif_workout_started,name));			
		}

		Intent resultIntent = TrainingActivity.newInstance(context);

		// SINGLE_TOP with REORDER_TO_FRONT brings an existing TrainingActivity forward instead of
		// stacking a new one, and the task is kept out of the recents list.
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		// FLAG_CANCEL_CURRENT replaces any earlier pending intent with this request code; the rest
		// timer uses a different code, so the two do not cancel each other.
		PendingIntent resultPendingIntent =
		    PendingIntent.getActivity(
		    context,
		    1021,
		    resultIntent,
		    PendingIntent.FLAG_CANCEL_CURRENT
		);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager =
		    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// mId allows you to update the notification later on.
		mNotificationManager.notify(R.string.newtraining_notif_workout_id, mBuilder.build());
	}

	/**
	 * PRIORITY_MAX is set only on API 16 or later; older devices get the builder's default
	 * priority.
	 */
	@TargetApi(16)
	private static void addPriorityHigh(NotificationCompat.Builder mBuilder) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
		}
	}


	/**
	 * time is shown in the content text through TimeUtils.formatStopWatch, while the chronometer
	 * counts from the moment of posting; a null pattern_main or ringtone simply leaves out
	 * vibration or sound.
	 */
	public static void createRestTimerNotification(Context context, long time, long[] pattern_main, String ringtone) {
		Log.d(TAG, "createRestTimerNotification");
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context)
		        .setSmallIcon(R.drawable.ic_status_rest)
		        .setContentTitle(context.getString(R.string.training_resttimer_title))
		        .setContentText(context.getString(R.string.training_resttimer_content,TimeUtils.formatStopWatch(time)))
		        .setOnlyAlertOnce(false)
		        .setWhen(new Date().getTime())
		        .setUsesChronometer(true)
		        .setOngoing(false)
		        .setLights(255, 300, 100)
		        .setAutoCancel(true)
		        .setTicker(context.getString(R.string.training_resttimer_ticker));
		if (pattern_main != null) {
			mBuilder.setVibrate(pattern_main);			
		}
		if (ringtone != null) {
			// ringtone must be a URI string; it is played on the notification audio stream.
			Uri path = Uri.parse(ringtone);
			mBuilder.setSound(path, AudioManager.STREAM_NOTIFICATION);			
		}

		addPriorityHigh(mBuilder);
		Intent resultIntent = TrainingActivity.newInstance(context);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		PendingIntent resultPendingIntent =
		    PendingIntent.getActivity(
		    context,
		    1020,
		    resultIntent,
		    PendingIntent.FLAG_CANCEL_CURRENT
		);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager =
		    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(R.string.newtraining_notif_rest_id, mBuilder.build());

	}

}
