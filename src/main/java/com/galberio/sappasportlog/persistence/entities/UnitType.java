/*
 * Maps a row of unit_types: a full and a short description, plus a deleted flag that can be set
 * here but not read. MeasureUnit loads it through foreignAutoRefresh.
 */
package com.galberio.sappasportlog.persistence.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "unit_types")
public class UnitType {

	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * desc is a reserved word in SQL, so any hand-written query must quote this column.
	 */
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
}
