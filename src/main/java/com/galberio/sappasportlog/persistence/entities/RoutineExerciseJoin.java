/*
 * Maps one row of routine_exercise_join, linking a routine to one exercise. Neither foreign field
 * sets foreignAutoRefresh, so on a queried row the exercise and the routine carry only their ids
 * until refreshed.
 */
package com.galberio.sappasportlog.persistence.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Places an exercise in a routine, with its order and whether it forms a super set with the next
 * one.
 */
@DatabaseTable(tableName = "routine_exercise_join")
public class RoutineExerciseJoin {

	@DatabaseField(columnName = "exercise_id", foreign = true)
	private Exercise exercise;

	@DatabaseField(columnName = "routine_id", foreign = true)
	private Routine routine;

	/**
	 * The column is ordr because order is a reserved word in SQL and would need quoting.
	 */
	@DatabaseField(columnName = "ordr")
	private int order;

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(columnName = "super_set")
	private boolean superSet;

	public RoutineExerciseJoin() {
	}

	public Exercise getExercise() {
		return exercise;
	}

	public void setExercise(Exercise exercise) {
		this.exercise = exercise;
	}

	public void setRoutine(Routine routine) {
		this.routine = routine;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setSuperSet(boolean superSet) {
		this.superSet = superSet;
	}
}
