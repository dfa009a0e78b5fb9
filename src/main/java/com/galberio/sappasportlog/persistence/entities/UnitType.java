package com.galberio.sappasportlog.persistence.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "unit_types")
public class UnitType {

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(columnName = "desc")
	private String desc;

	@DatabaseField(columnName = "short_desc")
	private String shortDesc;

	@DatabaseField(columnName = "deleted")
	private boolean deleted;

	public UnitType() {
	}

	public int getId() {
		return id;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getShortDesc() {
		return shortDesc;
	}

	public void setShortDesc(String shortDesc) {
		this.shortDesc = shortDesc;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * Same row: equal ids. A unit type not stored yet (id 0) equals only itself.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		return id != 0 && id == ((UnitType) o).id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
