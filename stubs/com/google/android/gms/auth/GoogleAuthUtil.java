/*
 * Stands in for Google Play services' GoogleAuthUtil (not served as a library). The Google sign-in
 * service is an outside service that is not rebuilt: no token can be had here, so getToken always
 * throws GoogleAuthException.
 */
package com.google.android.gms.auth;

import android.content.Context;

public final class GoogleAuthUtil {

	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
		throw new GoogleAuthException("No Google sign-in service is here; no token for " + scope);
	}

	/** No token is ever handed out, so there is none to clear. */
	public static void clearToken(Context context, String token) {
	}
}
