/*
 * Int action codes for the settings view: backup, restore, the two CSV exports and dispose.
 */
package com.galberio.sappasportlog.events;

public class SettingsViewEvent {

	public static final int BACKUP = 1;
	
	public static final int DISPOSE = 2;
	
	public static final int RESTORE = 3;
	
	public static final int EXPORT_CSV_WORKOUTS = 4;
	
	public static final int EXPORT_CSV_BODY = 5;
}
