/*
 * Maps the many-to-many link between exercises and measures as one join-table row per pair.
 */
package com.galberio.sappasportlog.persistence.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Links an exercise to one of its measures.
 */
@DatabaseTable(tableName = "exercise_measure_join")
public class ExerciseMeasureJoin {

	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * Neither link is auto-refreshed, so a loaded row holds only the exercise and measure ids.
	 */
	@DatabaseField(columnName = "exercise_id", foreign = true)
	private Exercise exercise;

	@DatabaseField(columnName = "measure_id", foreign = true)
	private MeasureUnit measure;

	public ExerciseMeasureJoin() {
	}

	public void setExercise(Exercise exercise) {
		this.exercise = exercise;
	}

	/**
	 * Returns a measure that holds only its id until it is refreshed.
	 */
	public MeasureUnit getMeasure() {
		return measure;
	}

	public void setMeasure(MeasureUnit measure) {
		this.measure = measure;
	}
}
