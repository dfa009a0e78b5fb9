package com.galberio.sappasportlog.persistence.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.List;

/**
 * A named list of exercises to start workouts from. The date (of a workout done with it), the
 * exercises and the total are filled by the screens, not stored.
 */
@DatabaseTable(tableName = "routines")
public class Routine {

	@DatabaseField(columnName = "name")
	private String name;

	/**
	 * Set by ORMLite on insert; 0 until then.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(columnName = "deleted")
	private boolean deleted;

	/**
	 * These three have no DatabaseField, so ORMLite neither stores nor loads them. After a query
	 * they are null, null and 0.
	 */
	private Date date;

	private List<Exercise> exercises;

	private int total;

	public Routine() {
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

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public List<Exercise> getExercises() {
		return exercises;
	}

	public void setExercises(List<Exercise> exercises) {
		this.exercises = exercises;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
