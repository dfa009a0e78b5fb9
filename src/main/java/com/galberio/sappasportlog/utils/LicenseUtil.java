package com.galberio.sappasportlog.utils;

import android.content.Context;
import android.provider.Settings;

import com.galberio.sappasportlog.models.conf.Conf;

/**
 * Names used by the license check and the payment screen.
 */
public class LicenseUtil {

	/**
	 * The Android id of the device; null when the system has none.
	 */
	public static String getDeviceID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * The in-app product that unlocks the full license; its purchase is stored under this name
	 * through SharedPrefsUtils.setLicense.
	 */
	public static String getGPlayProductName(Context context) {
		return Conf.GPLAY_PRODUCT_NAME;
	}
}
