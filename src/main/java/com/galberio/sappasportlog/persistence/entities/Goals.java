/*
 * Holds one free-text notes column keyed by a generated id. With no id getter, callers read and
 * write only the notes.
 */
package com.galberio.sappasportlog.persistence.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The user's goals, as free text.
 */
@DatabaseTable(tableName = "goals")
public class Goals {

	@DatabaseField(columnName = "notes")
	private String notes;

	@DatabaseField(generatedId = true)
	private int id;

	public Goals() {
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}
}
