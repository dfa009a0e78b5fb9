/*
 * Int action codes for the editor of one day's body measures, covering values, notes, date changes
 * and deletions; values 1 to 9, each distinct.
 */
package com.galberio.sappasportlog.events;

public class NewBodyMeasuresDayViewEvent {

	public static final int DISPOSE = 1;
	
	public static final int STARTUP = 2;
	
	public static final int CREATE_DAY = 3;
	
	public static final int VALUE_ENTERED = 4;
	
	public static final int CHANGE_DATE = 5;
	
	public static final int DELETE_BODY_MEASURE = 6;
	
	public static final int REFRESH_BODY_MEASURES = 7;
	
	public static final int NOTE_ENTERED = 8;
	
	public static final int DELETE_VALUE = 9;
	
}
