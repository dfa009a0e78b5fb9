/*
 * Stand-in for Google Play services' ConnectionResult, which no registry here serves.
 * Only the result codes the project and GooglePlayServicesUtil use.
 */
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
