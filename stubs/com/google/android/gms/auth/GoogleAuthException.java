/*
 * Stands in for Google Play services' GoogleAuthException (not served as a library). Thrown by the
 * stand-in GoogleAuthUtil, since no Google sign-in service is part of this build.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
