/*
 * Maps a row of workout_exercise_join. Neither foreign field auto-refreshes, so on a queried row
 * the workout returned by getWorkout and the exercise carry only their ids.
 */
package com.galberio.sappasportlog.persistence.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Places an exercise in a workout: its order, its notes for that workout and whether it forms a
 * super set with the next one.
 */
@DatabaseTable(tableName = "workout_exercise_join")
public class WorkoutExerciseJoin {

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(columnName = "workout_id", foreign = true)
	private Workout workout;

	@DatabaseField(columnName = "exercise_id", foreign = true)
	private Exercise exercise;

	/**
	 * The column is ordr because order is a reserved word in SQL.
	 */
	@DatabaseField(columnName = "ordr")
	private int order;

	/**
	 * This is the exercise's notes for this workout. There is no setter, so the value only comes
	 * from rows that ORMLite reads.
	 */
	@DatabaseField(columnName = "description")
	private String description;

	@DatabaseField(columnName = "super_set")
	private boolean superSet;

	public WorkoutExerciseJoin() {
	}

	public Workout getWorkout() {
		return workout;
	}

	public void setWorkout(Workout workout) {
		this.workout = workout;
	}

	public void setExercise(Exercise exercise) {
		this.exercise = exercise;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getDescription() {
		return description;
	}

	public boolean isSuperSet() {
		return superSet;
	}

	public void setSuperSet(boolean superSet) {
		this.superSet = superSet;
	}
}
