/*
 * Stores the workout and exercise an entry belongs to as foreign ids. Its sets have no column and
 * are attached in memory after loading.
 */
package com.galberio.sappasportlog.persistence.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

/**
 * One entry of an exercise in a workout; its values are the sets, one per measure.
 */
@DatabaseTable(tableName = "exercise_results")
public class ExerciseResult {

	/**
	 * Zero until the row is inserted. TrainingModel gives its unsaved entry -1 instead.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * The link is not auto-refreshed, so only the workout's id is loaded.
	 */
	@DatabaseField(columnName = "workout_id", foreign = true)
	private Workout workout;

	@DatabaseField(columnName = "exercise_id", foreign = true)
	private Exercise exercise;

	/**
	 * Null until setSets is called. TrainingModel stores a CopyOnWriteArrayList here.
	 */
	private Collection<ExerciseSet> sets;

	public ExerciseResult() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Workout getWorkout() {
		return workout;
	}

	public void setWorkout(Workout workout) {
		this.workout = workout;
	}

	public Exercise getExercise() {
		return exercise;
	}

	public void setExercise(Exercise exercise) {
		this.exercise = exercise;
	}

	public Collection<ExerciseSet> getSets() {
		return sets;
	}

	public void setSets(Collection<ExerciseSet> sets) {
		this.sets = sets;
	}
}
