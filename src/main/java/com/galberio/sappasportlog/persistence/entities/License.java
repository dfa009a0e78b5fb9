/*
 * Maps one row of the license table through ORMLite. No accessors exist here, so ORMLite reads and
 * fills the fields itself.
 */
package com.galberio.sappasportlog.persistence.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A purchased product and when it was activated.
 */
@DatabaseTable(tableName = "license")
public class License {

	/**
	 * Stored as epoch milliseconds in a number column, and may be null.
	 */
	@DatabaseField(columnName = "act_date", dataType = DataType.DATE_LONG)
	private Date activationDate;

	/**
	 * Declared not null, so it must be set before the row is stored.
	 */
	@DatabaseField(columnName = "product", canBeNull = false)
	private String product;

	@DatabaseField(columnName = "valid")
	private boolean valid;

	@DatabaseField(generatedId = true)
	private int id;

	public License() {
	}
}
