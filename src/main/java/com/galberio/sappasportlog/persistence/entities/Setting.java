/*
 * Maps a row of the settings table. Only the install date has accessors here, so ORMLite alone
 * reads and writes the two version columns.
 */
package com.galberio.sappasportlog.persistence.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Facts about the installation.
 */
@DatabaseTable(tableName = "settings")
public class Setting {

	/**
	 * Stored as epoch milliseconds and declared not null, so it must be set before the row is
	 * stored.
	 */
	@DatabaseField(columnName = "install_date", dataType = DataType.DATE_LONG, canBeNull = false)
	private Date installDate;

	@DatabaseField(columnName = "dbver")
	private int dbVersion;

	@DatabaseField(columnName = "appver")
	private int appVersion;

	@DatabaseField(generatedId = true)
	private int id;

	public Setting() {
	}

	public Date getInstallDate() {
		return installDate;
	}

	public void setInstallDate(Date installDate) {
		this.installDate = installDate;
	}
}
