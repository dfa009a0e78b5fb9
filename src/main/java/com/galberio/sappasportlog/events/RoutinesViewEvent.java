/*
 * Int action codes for the routines list; values 1 to 5 are distinct.
 */
package com.galberio.sappasportlog.events;

public class RoutinesViewEvent {

	public static final int STARTUP = 1;
	
	public static final int DISPOSE = 2;
	
	public static final int DELETE_ROUTINE = 3;
	
	public static final int ROUTINE_CREATED = 4;
	
	public static final int GET_ROUTINE_EXERCISES = 5;
	
}
