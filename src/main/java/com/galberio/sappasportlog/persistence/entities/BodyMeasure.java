package com.galberio.sappasportlog.persistence.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

/**
 * A body measurement, such as weight, in one unit type, which is loaded with it. The values are
 * filled by the screens, not stored.
 */
@DatabaseTable(tableName = "body_measures")
public class BodyMeasure {

	@DatabaseField(columnName = "name")
	private String name;

	/**
	 * foreignAutoRefresh makes ORMLite load the whole unit type when the body measure is read, not
	 * just its id.
	 */
	@DatabaseField(columnName = "unit", foreign = true, foreignAutoRefresh = true)
	private UnitType unitType;

	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * Not a column, so ORMLite neither stores nor loads it.
	 */
	private List<BodyMeasureValue> values;

	public BodyMeasure() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public UnitType getUnitType() {
		return unitType;
	}

	public void setUnitType(UnitType unitType) {
		this.unitType = unitType;
	}

	public List<BodyMeasureValue> getValues() {
		return values;
	}

	public void setValues(List<BodyMeasureValue> values) {
		this.values = values;
	}

	/**
	 * Same row: equal ids. A body measure not stored yet (id 0) equals only itself.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		return id != 0 && id == ((BodyMeasure) o).id;
	}

	@Override
	public int hashCode() {
		// The hash changes when the row is saved and gets its id. An unsaved measure kept in a
		// hash set across the save is therefore no longer found.
		return id;
	}
}
