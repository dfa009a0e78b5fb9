/*
 * Stands in for Google Play services' GoogleAuthUtil (not served as a library). The Google sign-in
 * service is an outside service that is not rebuilt: an account that the device holds gets a plain
 * token, which the local Drive replacement (stubs/localdrive) accepts. Only a test's own call makes
 * it ask for the user's consent, as the real service does before access is granted.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

public final class GoogleAuthUtil {

	private static Intent consentIntent;

	private GoogleAuthUtil() {
	}

	/** From now on getToken asks for consent through this intent; null hands out tokens again. */
	public static void requireConsentForTest(Intent intent) {
		consentIntent = intent;
	}

	/**
	 * Answers on the main thread too; Play services' getToken throws IllegalStateException there.
	 */
	public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
		if (consentIntent != null) {
			throw new UserRecoverableAuthException("Access to " + scope + " needs the user's consent", consentIntent);
		}
		for (Account account : AccountManager.get(context).getAccounts()) {
			if (account.name.equals(accountName)) {
				return "local-token-" + accountName;
			}
		}
		throw new GoogleAuthException("No account " + accountName + " on this device");
	}

	/** Tokens are plain and need no clearing. */
	public static void clearToken(Context context, String token) {
	}
}
