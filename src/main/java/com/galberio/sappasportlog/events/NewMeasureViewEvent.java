/*
 * Int action codes for the measure unit editor, with the same names and values as
 * NewBodyMeasureViewEvent.
 */
package com.galberio.sappasportlog.events;

public class NewMeasureViewEvent {

	public static final int DISPOSE = 1;
	
	public static final int STARTUP = 2;
	
	public static final int ADD_OR_EDIT_MEASURE_UNIT = 4;
	
	public static final int DELETE_UNIT_TYPE = 5;

	public static final int EDIT_UNIT_TYPE = 7;
}
