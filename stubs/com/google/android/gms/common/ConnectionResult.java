/*
 * Stand-in for Google Play services' ConnectionResult, which no registry here serves.
 * Only SUCCESS, the one result code that GooglePlayServicesUtil gives and the project checks.
 */
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
