package com.galberio.sappasportlog.persistence.entities;

/**
 * A measure that has a column in a CSV export, at measurePosition among the measure columns.
 */
public class MeasureCSVEntry {

	public int measurePosition;
	public String measureUnitId;
	public String measure;
	public String measureUnit;
	public String specialUnitTypeId;

	/**
	 * Copies the values as given; nothing is checked or converted.
	 */
	public MeasureCSVEntry(int measurePosition, String measureUnitId, String measure, String measureUnit,
			String specialUnitTypeId) {
		this.measurePosition = measurePosition;
		this.measureUnitId = measureUnitId;
		this.measure = measure;
		this.measureUnit = measureUnit;
		this.specialUnitTypeId = specialUnitTypeId;
	}
}
