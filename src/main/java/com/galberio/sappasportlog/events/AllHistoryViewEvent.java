package com.galberio.sappasportlog.events;

/**
 * Int action codes for the workout history list; values 1 to 6 are distinct, and DISPOSE is 1 as
 * in several sibling classes.
 */
public class AllHistoryViewEvent {

	public static final int DISPOSE = 1;
	
	public static final int STARTUP = 2;
	
	public static final int LOAD_NEXT_WORKOUTS = 3;
	
	public static final int OPEN_HISTORY = 4;
	
	public static final int DELETE_WORKOUT = 5;
	
	public static final int HISTORY_DELETED = 6;
}
