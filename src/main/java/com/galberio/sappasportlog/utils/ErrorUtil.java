package com.galberio.sappasportlog.utils;

import android.util.Log;

import com.galberio.sappasportlog.apps.GymGymApp;
import com.galberio.sappasportlog.models.conf.Conf;

/**
 * Reports errors that the app recovers from, without disturbing the user: they are logged when
 * reporting is switched on in the build and in the user's settings.
 */
public class ErrorUtil {

	private static final String TAG = ErrorUtil.class.getSimpleName();

	public static void handleSilentException(Throwable e) {
		if (isReporting()) {
			Log.e(TAG, "Silent exception", e);
		}
	}

	public static void generateSilentException(String message) {
		// The Exception is created here so that the logged stack trace points at the caller.
		handleSilentException(new Exception(message));
	}

	private static boolean isReporting() {
		// Without an app context the user setting can't be read, so the build flag alone decides.
		return Conf.REPORT_EXCEPTIONS
				&& (GymGymApp.getContext() == null || SharedPrefsUtils.isReportErrors(GymGymApp.getContext()));
	}
}
