/*
 * Int action codes for the exercise list view, all distinct; numbering starts at STARTUP = 0 and
 * skips 1 and 2.
 */
package com.galberio.sappasportlog.events;

public class ExerciseViewEvent {

	public static final int STARTUP = 0;
	
	public static final int EXERCISE_CREATED = 3;
	
	public static final int DISPOSE = 4;
	
	public static final int DELETE_EXERCISE = 5;
	
	public static final int EXERCISE_EDITED = 6;
	
	public static final int DELETE_ALL = 7;
	
	public static final int DELETE_EXERCISEGROUP = 8;
	
	public static final int EXERCISE_GROUP_EDITED = 9;
}
