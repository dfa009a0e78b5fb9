package com.galberio.sappasportlog.persistence.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

/**
 * A group of exercises. The exercises are filled by the screens, not stored with the group.
 */
@DatabaseTable(tableName = "exercise_groups")
public class ExerciseGroup {

	@DatabaseField(columnName = "name")
	private String name;

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(columnName = "deleted")
	private boolean deleted;

	/**
	 * Not a column; null until a screen fills it.
	 */
	private List<Exercise> exercises;

	public ExerciseGroup() {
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

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public List<Exercise> getExercises() {
		return exercises;
	}

	public void setExercises(List<Exercise> exercises) {
		this.exercises = exercises;
	}

	/**
	 * Same row: equal ids. A group not stored yet (id 0) equals only itself.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		// Deleted groups still compare by id like any other.
		return id != 0 && id == ((ExerciseGroup) o).id;
	}

	@Override
	public int hashCode() {
		// The hash changes once the group is saved and gets its id.
		return id;
	}
}
