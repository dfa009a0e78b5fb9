package com.galberio.sappasportlog.persistence.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.List;

/**
 * A day of body measurements; the date is stored as epoch milliseconds. The values are filled by
 * the screens, not stored with the day.
 */
@DatabaseTable(tableName = "body_measure_days")
public class BodyMeasuresDay {

	/**
	 * Stored as a number, so ordering by this column orders days in time.
	 */
	@DatabaseField(columnName = "date", dataType = DataType.DATE_LONG)
	private Date date;

	@DatabaseField(columnName = "notes")
	private String notes;

	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * Not a column; null until a screen fills it.
	 */
	private List<BodyMeasureValue> bodyMeasureValues;

	public BodyMeasuresDay() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public List<BodyMeasureValue> getBodyMeasureValues() {
		return bodyMeasureValues;
	}

	public void setBodyMeasureValues(List<BodyMeasureValue> bodyMeasureValues) {
		this.bodyMeasureValues = bodyMeasureValues;
	}

	/**
	 * Same row: equal ids. A day not stored yet (id 0) equals only itself.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		return id != 0 && id == ((BodyMeasuresDay) o).id;
	}

	@Override
	public int hashCode() {
		// The hash changes when the day is saved and gets its id, so an unsaved day should not be
		// kept in a hash set across the save.
		return id;
	}
}
