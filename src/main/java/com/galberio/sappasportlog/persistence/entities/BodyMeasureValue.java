/*
 * Pairs a body measure with a day and a decimal value through two foreign columns. The other four
 * fields have no column, so they exist only in memory.
 */
package com.galberio.sappasportlog.persistence.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;

/**
 * The value of one body measure on one day. The range, the previous value and whether the value
 * was copied from it are filled by the screens, not stored.
 */
@DatabaseTable(tableName = "body_measure_values")
public class BodyMeasureValue {

	/**
	 * The link is not auto-refreshed, so a query fills only the measure's id; its name and unit
	 * type need a separate refresh.
	 */
	@DatabaseField(columnName = "body_measure", foreign = true)
	private BodyMeasure bodyMeasure;

	/**
	 * The same holds for the day: a loaded value carries only the day's id.
	 */
	@DatabaseField(columnName = "body_measures_day", foreign = true)
	private BodyMeasuresDay bodyMeasuresDay;

	@DatabaseField(columnName = "value")
	private BigDecimal value;

	/**
	 * Zero until the row is inserted, when the database assigns it.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * This and the next three fields have no column, so they come back unset whenever a value is
	 * reloaded and must be filled again.
	 */
	private BigDecimal maxValue;

	private BigDecimal minValue;

	private BigDecimal prevValue;

	private boolean valueCopiesPrevious;

	public BodyMeasureValue() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public BodyMeasure getBodyMeasure() {
		return bodyMeasure;
	}

	public void setBodyMeasure(BodyMeasure bodyMeasure) {
		this.bodyMeasure = bodyMeasure;
	}

	public BodyMeasuresDay getBodyMeasuresDay() {
		return bodyMeasuresDay;
	}

	public void setBodyMeasuresDay(BodyMeasuresDay bodyMeasuresDay) {
		this.bodyMeasuresDay = bodyMeasuresDay;
	}

	public BigDecimal getValue() {
		return value;
	}

	public void setValue(BigDecimal value) {
		this.value = value;
	}

	public BigDecimal getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(BigDecimal maxValue) {
		this.maxValue = maxValue;
	}

	public BigDecimal getMinValue() {
		return minValue;
	}

	public void setMinValue(BigDecimal minValue) {
		this.minValue = minValue;
	}

	public BigDecimal getPrevValue() {
		return prevValue;
	}

	public void setPrevValue(BigDecimal prevValue) {
		this.prevValue = prevValue;
	}

	public boolean isValueCopiesPrevious() {
		return valueCopiesPrevious;
	}

	public void setValueCopiesPrevious(boolean valueCopiesPrevious) {
		this.valueCopiesPrevious = valueCopiesPrevious;
	}
}
