/*
 * Stand-in for Google Play services' GooglePlayServicesUtil, which no registry here serves.
 * No sign-in service is rebuilt: it answers that the services are there, so callers go on to the
 * sign-in stand-in (GoogleAuthUtil) and the local Drive replacement; the error dialog is a plain
 * notice.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		// Always SUCCESS; the real check reports missing services.
		return ConnectionResult.SUCCESS;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services are not available on this device.")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
