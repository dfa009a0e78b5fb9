/*
 * Static helpers that end an in-progress workout and format a workout's length. resetWorkout
 * cancels the workout and rest notifications and the rest timer alarm, then deletes the stored
 * workout data. formatDuration turns a workout's start and end dates into display text.
 */
package com.galberio.sappasportlog.activities.training;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.persistence.entities.Workout;
import com.galberio.sappasportlog.utils.ErrorUtil;
import com.galberio.sappasportlog.utils.SharedPrefsUtils;
import com.galberio.sappasportlog.utils.TimeUtils;

import java.util.Date;

public class WorkoutUtils {
	private static final String TAG = WorkoutUtils.class.getSimpleName();
	
    /**
     * Shared static fields that are overwritten on every formatDuration call.
     */
    private static Date workoutStartDate;
    private static Date workoutEndDate;
    
    /**
     * Steps run in order; an exception in one skips all later steps and is reported silently.
     */
    public static void resetWorkout(Context ctx) {
    	try {
    		remvoeNotification(ctx);
            removeRestNotification(ctx);
    		TimerFragment.cancelRestTimerAlarm(ctx);

    		SharedPrefsUtils.deleteWorkoutData(ctx);
    	} catch (Exception e) {
    		ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error resetWorkout", e);
    	}
    }
    
    private static void remvoeNotification(Context ctx) {
    	Log.d(TAG, "remvoeNotification()");
    	NotificationManager notifManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the int value of a string resource id, so it must match the id
        // used when the notification was posted.
        notifManager.cancel(R.string.newtraining_notif_workout_id);
    }

    public static void removeRestNotification(Context ctx) {
        NotificationManager notifManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notifManager.cancel(R.string.newtraining_notif_rest_id);
    }

    /**
     * Returns an empty string if either date is null. A negative difference is clamped to 0; for
     * example, an end 5000 ms before the start formats as a duration of 0.
     */
    public static CharSequence formatDuration(Workout currWorkout) {
        CharSequence duration = "";

        workoutStartDate = currWorkout.getStartDate();
        workoutEndDate = currWorkout.getEndDate();

        if (workoutStartDate != null && workoutEndDate != null) {
            long diff = workoutEndDate.getTime() - workoutStartDate.getTime();
            diff = Math.max(0, diff);
            duration = TimeUtils.formatDuration(diff);
        }

        return duration;
    }
}
