/*
 * Stands in for Google Play services' UserRecoverableAuthException (not served as a library): an
 * authorization error the user can resolve through the carried Intent. GoogleAccountCredential
 * catches it and wraps it in UserRecoverableAuthIOException.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent;
	}
}
