/*
 * Int action codes for the body measures list view, numbered 1 to 5 with no repeats.
 */
package com.galberio.sappasportlog.events;

public class AllBodyMeasuresViewEvent {

	public static final int DISPOSE = 1;
	
	public static final int STARTUP = 2;
	
	public static final int LOAD_NEXT_BODYMEASURE_DAYS = 3;
	
	public static final int REFRESH_BODY_MEASURE_DAYS = 4;
	
	public static final int DELETE_DAY = 5;
}
