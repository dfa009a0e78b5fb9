/*
 * Int codes for the home screen's navigation and lifecycle actions; each of the eleven values 1 to
 * 11 is used once, though they are declared out of order.
 */
package com.galberio.sappasportlog.events;

public class HomeViewEvent {

	public static final int OPEN_START_TRAINING = 1;
	
	public static final int OPEN_VIEW_HISTORY = 2;
	
	/**
	 * OPEN_HISTORY (4) and OPEN_VIEW_HISTORY (2) are separate codes despite their similar names.
	 */
	public static final int OPEN_HISTORY = 4;
	
	public static final int OPEN_EXERCISES = 3;
	
	public static final int OPEN_STATS = 5;
	
	public static final int DISPOSE = 6;
	
	public static final int STARTUP = 7;
	
	public static final int RESUME = 8;

	public static final int OPEN_ROUTINES = 9;
	
	public static final int OPEN_BODYMEASURES = 10;
	
	public static final int SAVE_GOALS = 11;

}
