/*
 * A plain holder with public fields and no ORM mapping. Each of its fifteen values is already
 * text, and the constructor takes them in the same order as the fields are declared.
 */
package com.galberio.sappasportlog.persistence.entities;

/**
 * One row of the workouts CSV export: one set of an exercise result, as text.
 */
public class WorkoutCSVEntry {

	/**
	 * The ids are kept as text like every other value; they tie the row back to the exercise
	 * result and the measure it came from.
	 */
	public String exerciseResultId;
	public String measureUnitId;
	public String workoutDate;
	public String workoutName;
	public String exerciseName;
	public String exerciseSuperset;
	public String exerciseGroup;
	public String measure;
	public String measureUnit;
	public String value;
	public String workoutNotes;
	public String workoutDuration;
	public String specialUnitType;
	public String workoutExerciseNotes;
	public String exerciseDesc;

	/**
	 * Every parameter is a String, so the compiler cannot catch two swapped arguments. Call sites
	 * must keep this exact order.
	 */
	public WorkoutCSVEntry(String exerciseResultId, String measureUnitId, String workoutDate, String workoutName,
			String exerciseName, String exerciseSuperset, String exerciseGroup, String measure, String measureUnit,
			String value, String workoutNotes, String workoutDuration, String specialUnitType,
			String workoutExerciseNotes, String exerciseDesc) {
		this.exerciseResultId = exerciseResultId;
		this.measureUnitId = measureUnitId;
		this.workoutDate = workoutDate;
		this.workoutName = workoutName;
		this.exerciseName = exerciseName;
		this.exerciseSuperset = exerciseSuperset;
		this.exerciseGroup = exerciseGroup;
		this.measure = measure;
		this.measureUnit = measureUnit;
		this.value = value;
		this.workoutNotes = workoutNotes;
		this.workoutDuration = workoutDuration;
		this.specialUnitType = specialUnitType;
		this.workoutExerciseNotes = workoutExerciseNotes;
		this.exerciseDesc = exerciseDesc;
	}
}
