/*
 * Int action codes for the routine editor, covering creation, editing, and changes to its
 * exercises and superset state; values are distinct, and 7 is unused.
 */
package com.galberio.sappasportlog.events;

public class NewRoutineViewEvent {

	public static final int STARTUP = 1;
	
	public static final int DISPOSE = 2;
	
	public static final int CREATE_ROUTINE = 3;
	
	public static final int ADD_EXERCISES = 4;
	
	public static final int REFRESH_EXERCISES = 5;
	
	public static final int REMOVE_EXERCISE = 6;
	
	public static final int SWAP_ACTIVE_EXERCISES = 8;
	
	public static final int EDIT_ROUTINE = 9;
	
	public static final int CHANGE_SUPERSET_STATE = 10;
	
}
