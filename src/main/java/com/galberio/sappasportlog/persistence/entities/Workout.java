package com.galberio.sappasportlog.persistence.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.List;

/**
 * A workout; an end date of null means it is still going on. Dates are stored as epoch
 * milliseconds. The routine is loaded by id only. The other members are filled by the screens:
 * its exercises and results, and, when a workout is listed for one exercise, that exercise's
 * notes and super set flag in it.
 */
@DatabaseTable(tableName = "workouts")
public class Workout {

	@DatabaseField(columnName = "end_date", dataType = DataType.DATE_LONG)
	private Date endDate;

	/**
	 * The column is named "date" although the field is startDate, so queries on the start must use
	 * "date". The table requires it.
	 */
	@DatabaseField(columnName = "date", dataType = DataType.DATE_LONG, canBeNull = false)
	private Date startDate;

	@DatabaseField(columnName = "name", canBeNull = false)
	private String name;

	@DatabaseField(columnName = "notes")
	private String notes;

	/**
	 * Foreign without auto refresh: only getRoutine().getId() is set after a load. Refresh it
	 * before reading its name.
	 */
	@DatabaseField(columnName = "routine_id", foreign = true)
	private Routine routine;

	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * None of these four has a DatabaseField; they are null or false after a query until a screen
	 * sets them.
	 */
	private List<Exercise> exercises;

	private List<ExerciseResult> results;

	private String workoutExerciseNotes;

	private boolean exerciseSuperSet;

	public Workout() {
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

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public Routine getRoutine() {
		return routine;
	}

	public void setRoutine(Routine routine) {
		this.routine = routine;
	}

	public List<Exercise> getExercises() {
		return exercises;
	}

	public void setExercises(List<Exercise> exercises) {
		this.exercises = exercises;
	}

	public List<ExerciseResult> getResults() {
		return results;
	}

	public void setResults(List<ExerciseResult> results) {
		this.results = results;
	}

	public String getWorkoutExerciseNotes() {
		return workoutExerciseNotes;
	}

	public void setWorkoutExerciseNotes(String workoutExerciseNotes) {
		this.workoutExerciseNotes = workoutExerciseNotes;
	}

	public boolean isExerciseSuperSet() {
		return exerciseSuperSet;
	}

	public void setExerciseSuperset(boolean exerciseSuperSet) {
		this.exerciseSuperSet = exerciseSuperSet;
	}

	/**
	 * Same row: equal ids. A workout not stored yet (id 0) equals only itself.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		// The id != 0 test keeps two unsaved workouts from being equal through the shared default
		// id.
		return id != 0 && id == ((Workout) o).id;
	}

	@Override
	public int hashCode() {
		// The hash changes when the id is assigned on insert, so an unsaved workout must not be
		// kept in a hash set across that insert.
		return id;
	}
}
