/*
 * Int action codes for the exercise editor; the eight values are distinct but not consecutive, so
 * check the existing numbers before adding one.
 */
package com.galberio.sappasportlog.events;

public class NewExerciseViewEvent {

	public static final int STARTUP = 0;
	
	public static final int CREATE_EXERCISE = 9;
	
	public static final int DISPOSE = 5;
	
	public static final int DELETE_MEASURE_UNIT = 4;
	
	public static final int EDIT_EXERCISE = 10;
	
	public static final int REFRESH_MEASURES = 11;
	
	public static final int DELETE_EXERCISE_GROUP = 12;
	
	public static final int GROUP_ADDED_OR_EDITED = 13;
	
}
