package com.galberio.sappasportlog.apps;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.galberio.sappasportlog.views.utils.LocaleUtils;

/**
 * The application object. It holds the application context for controllers and utilities that
 * have no activity at hand, and applies the user's language to the application's resources.
 */
public class GymGymApp extends Application {

	/**
	 * Set in onCreate; null until the application object is created.
	 */
	private static Context context;

	public static Context getContext() {
		return context;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		LocaleUtils.setLocale(context);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A configuration change can bring back the device locale, so the user's language is
		// applied again.
		LocaleUtils.setLocale(context, newConfig);
	}
}
