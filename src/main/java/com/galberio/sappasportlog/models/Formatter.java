/*
 * Builds display labels from a main text and an optional short text; the short text is left out
 * when it is null or empty.
 */
package com.galberio.sappasportlog.models;

import com.galberio.sappasportlog.persistence.entities.UnitType;

public class Formatter {

	public static CharSequence formatUnitType(String desc, String shortDesc) {

		final CharSequence result;
		
		if ((shortDesc == null) || ("".equals(shortDesc))) {
			
			result = desc;
			
		} else {
			
			// Example: "Weight" and "kg" give "Weight, kg".
			result = desc  + ", " + shortDesc;
		}
		
		return result;
	}

	public static CharSequence formatStatsTitle(String title, String shortTitle) {
		
		final CharSequence result;
		
		if ((shortTitle == null) || ("".equals(shortTitle))) {
			
			result = title;
			
		} else {
			
			// Example: "Squat" and "SQ" give "Squat (SQ)".
			result = title + " (" + shortTitle + ")";
		}
		
		return result;
	}

	/**
	 * unitType must be non-null, because its getters are called directly.
	 */
	public static CharSequence formatUnitType(UnitType unitType) {
		
		return formatUnitType(unitType.getDesc(), unitType.getShortDesc());
	}

}
