package com.galberio.sappasportlog.utils;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.util.Log;

public class CalendarUtils {

	private static final String TAG = CalendarUtils.class.getSimpleName();

	/**
	 * Opens the calendar app with a new event filled in; the user saves it there. Throws when no
	 * app can insert calendar events.
	 */
	public static void pushAppointmentsToCalender(Context context, String title, String description, long startMillis) {
		Log.d(TAG, "pushAppointmentsToCalender(" + title + ", " + startMillis + ")");
		Intent intent = new Intent(Intent.ACTION_INSERT)
				.setData(CalendarContract.Events.CONTENT_URI)
				.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis)
				.putExtra(CalendarContract.Events.TITLE, title)
				.putExtra(CalendarContract.Events.DESCRIPTION, description);
		// Throws ActivityNotFoundException when no app handles the insert. No
		// FLAG_ACTIVITY_NEW_TASK is set, so pass an activity context.
		context.startActivity(intent);
	}
}
