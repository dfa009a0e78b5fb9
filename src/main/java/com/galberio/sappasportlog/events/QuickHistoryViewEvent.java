/*
 * Int action codes for the quick history view: destroy and startup.
 */
package com.galberio.sappasportlog.events;

public class QuickHistoryViewEvent {

	public static final int DESTROY = 1;
	
	public static final int STARTUP = 2;
}
