/*
 * Int action codes for a single workout's history view, numbered from 101, plus 200;
 * TrainingViewEvent inherits them.
 */
package com.galberio.sappasportlog.events;

public class HistoryViewEvent {
	
	public static final int DESTROY = 101;
	
	public static final int STARTUP = 102;
	
	public static final int LOAD_MEASURE_TOTALS = 103;
	
	public static final int REFRESH_BODY_MEASURE_DAY = 104;
	
	public static final int DELETE_WORKOUT = 200;
}
