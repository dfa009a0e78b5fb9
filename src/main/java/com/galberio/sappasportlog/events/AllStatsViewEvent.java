/*
 * Int action codes for the stats list; its four values match the first four of
 * AllHistoryViewEvent.
 */
package com.galberio.sappasportlog.events;

public class AllStatsViewEvent {

	public static final int DISPOSE = 1;
	
	public static final int STARTUP = 2;
	
	public static final int LOAD_NEXT_WORKOUTS = 3;
	
	public static final int OPEN_HISTORY = 4;
	
	
}
