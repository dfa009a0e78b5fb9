/*
 * Int action codes for the running workout view. Because it extends HistoryViewEvent, the
 * inherited codes 101 to 104 and 200 are also reachable through this class, for example as
 * TrainingViewEvent.STARTUP. Its own codes run from 3 to 29, and none of them equals an inherited
 * one. Keep any new code clear of both sets, or two actions will share one number.
 */
package com.galberio.sappasportlog.events;

public class TrainingViewEvent extends HistoryViewEvent {

	public static final int SELECT_EXERCISE = 3;
	
	public static final int SELECT_EXERCISE_RESULT = 4;
	
	public static final int SAVE_RESULT = 5;

	public static final int COMPLETE_TRAINING = 7;

	public static final int DELETE_RESULT = 8;

	public static final int EDIT_RESULT = 9;

	public static final int ADD_EXERCISE = 11;

	public static final int DELETE_EXERCISE = 12;

	public static final int DISCARD_WORKOUT = 13;

	public static final int SAVE_NOTES = 15;
	
	public static final int CHANGE_TIMER = 16;

	public static final int CHANGE_WORKOUT_DATE = 18;

	public static final int SWAP_ACTIVE_EXERCISES = 19;

	public static final int CREATE = 20;
	
	public static final int SAVE_WORKOUT_NAME = 21;

	public static final int PAUSE = 22;

	public static final int SHOW_REST_TIMER = 23;

	public static final int STOP_REST_TIMER = 24;
	
	public static final int SAVE_EXERCISE_DESCRIPTION = 25;

	public static final int SAVE_EXERCISE_WORKOUTNOTES = 26;
	
	public static final int CHANGE_WORKOUT_DURATION = 27;
	
	public static final int CHANGE_SUPERSET_STATE = 28;

	public static final int REPLACE_EXERCISE = 29;

}
