/*
 * Int action codes for the stats graph, selecting either an exercise or a body measure.
 */
package com.galberio.sappasportlog.events;

public class StatsGraphViewEvent {

	public static final int DISPOSE = 1;
	
	public static final int STARTUP = 2;
	
	public static final int SELECT_EXERCISE = 3;
	
	public static final int SELECT_BODYMEASURE = 4;
}
