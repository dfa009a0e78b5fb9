/*
 * Stands in for Google Play services' GooglePlayServicesAvailabilityException (not served as a
 * library). GoogleAccountCredential catches this type when it asks for a token, so the class must
 * exist for the credential to load.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

	private final int connectionStatusCode;

	public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
		super(message, intent);
		this.connectionStatusCode = connectionStatusCode;
	}

	public int getConnectionStatusCode() {
		return connectionStatusCode;
	}
}
