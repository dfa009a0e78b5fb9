package com.galberio.sappasportlog.persistence.entities;

import com.galberio.core.models.Consumable;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A measure of an exercise (the column "unit" holds its name). It has either a unit type or,
 * for time, a special unit type; both are loaded with the measure because the views show them.
 */
@DatabaseTable(tableName = "measure_units")
public class MeasureUnit implements Consumable<MeasureUnit> {

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(columnName = "unit")
	private String unit;

	/**
	 * foreignAutoRefresh makes ORMLite read the unit type with each measure, at the cost of an
	 * extra query per row.
	 */
	@DatabaseField(columnName = "unit_id", foreign = true, foreignAutoRefresh = true)
	private UnitType unitType;

	@DatabaseField(columnName = "deleted")
	private boolean deleted;

	@DatabaseField(columnName = "special_unittype_id", foreign = true, foreignAutoRefresh = true)
	private SpecialUnitType specialUnitType;

	public MeasureUnit() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public UnitType getUnitType() {
		return unitType;
	}

	public void setUnitType(UnitType unitType) {
		this.unitType = unitType;
	}

	public SpecialUnitType getSpecialUnitType() {
		return specialUnitType;
	}

	public void setSpecialUnitType(SpecialUnitType specialUnitType) {
		this.specialUnitType = specialUnitType;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * Called with the previous instance of the same measure when a fresh list replaces the old
	 * one. A measure unit holds nothing but its columns, which the fresh copy already has, so there
	 * is nothing to take over.
	 */
	@Override
	public void consume(MeasureUnit value) {
	}

	/**
	 * Same row: equal ids. A measure unit not stored yet (id 0) equals only itself.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		// The id != 0 test keeps two unsaved measures from being equal just because both still
		// hold the default id.
		return id != 0 && id == ((MeasureUnit) o).id;
	}

	@Override
	public int hashCode() {
		// Equal measures share an id, so this keeps the hash contract. The id changes when the row
		// is first stored, so an unsaved measure must not sit in a hash set across that insert.
		return id;
	}
}
