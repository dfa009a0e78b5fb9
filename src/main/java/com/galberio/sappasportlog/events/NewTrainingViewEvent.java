/*
 * Int action codes for starting a new workout; here DISPOSE is 0 and STARTUP is 1, unlike most
 * sibling classes.
 */
package com.galberio.sappasportlog.events;

public class NewTrainingViewEvent {

	public static final int DISPOSE = 0;
	
	public static final int STARTUP = 1;
	
	public static final int SAVE_STATE = 2;
	
	public static final int CREATE_WORKOUT = 5;
	
	public static final int REFRESH_EXERCISES = 9;
	
	public static final int GET_ROUTINE_EXERCISES = 10;
	
	public static final int REFRESH_ROUTINES = 11;
}
