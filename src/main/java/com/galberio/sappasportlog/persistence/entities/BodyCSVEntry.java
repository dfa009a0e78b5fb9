package com.galberio.sappasportlog.persistence.entities;

/**
 * One row of the body measurements CSV export: one value of a day, as text.
 */
public class BodyCSVEntry {

	/**
	 * All fields are kept as text, ids and value included, so this class does no number or date
	 * formatting.
	 */
	public String dayId;
	public String measureId;
	public String date;
	public String notes;
	public String measureName;
	public String measureUnitName;
	public String value;

	public BodyCSVEntry(String dayId, String measureId, String date, String notes, String measureName,
			String measureUnitName, String value) {
		this.dayId = dayId;
		this.measureId = measureId;
		this.date = date;
		this.notes = notes;
		this.measureName = measureName;
		this.measureUnitName = measureUnitName;
		this.value = value;
	}
}
