package com.galberio.sappasportlog.persistence.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A kind of measure with its own input and display; type 1 is time, stored in milliseconds.
 */
@DatabaseTable(tableName = "special_unittypes")
public class SpecialUnitType {

	@DatabaseField(columnName = "name")
	private String name;

	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * As a primitive it is never null, so an unset type is stored as 0 rather than rejected.
	 */
	@DatabaseField(columnName = "type", canBeNull = false)
	private int type;

	public SpecialUnitType() {
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
