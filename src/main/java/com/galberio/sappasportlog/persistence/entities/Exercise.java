package com.galberio.sappasportlog.persistence.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.util.List;

/**
 * An exercise. Besides its columns it carries what the screens attach to it: its measures, its
 * results, the workouts it appears in, and, within one workout or routine, its order, super set
 * flag and notes from the join row.
 */
@DatabaseTable(tableName = "exercises")
public class Exercise {

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(columnName = "name")
	private String name;

	@DatabaseField(columnName = "deleted")
	private boolean deleted;

	@DatabaseField(columnName = "rest_time")
	private Integer restTime;

	/**
	 * Without auto refresh, only the group's id is filled when an exercise is read.
	 */
	@DatabaseField(columnName = "ex_group", foreign = true)
	private ExerciseGroup group;

	@DatabaseField(columnName = "description")
	private String description;

	/**
	 * This field and the ones below are not columns: they are filled per screen and lost when the
	 * exercise is read again.
	 */
	private List<MeasureUnit> measureUnits;

	private List<ExerciseResult> results;

	private List<Workout> workouts;

	private BigDecimal total;

	private String workoutNotes;

	private boolean superSet;

	private boolean supersetValueChanged;

	/** Position in the workout; -1 when not set. */
	private int order = -1;

	public Exercise() {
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

	/**
	 * @return rest time of this exercise, or null when the default one applies
	 */
	public Integer getRestTime() {
		return restTime;
	}

	/**
	 * Takes an int, so once the rest time is set here it is never null again.
	 */
	public void setRestTime(int restTime) {
		this.restTime = restTime;
	}

	public ExerciseGroup getGroup() {
		return group;
	}

	public void setGroup(ExerciseGroup group) {
		this.group = group;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<MeasureUnit> getMeasureUnits() {
		return measureUnits;
	}

	public void setMeasureUnits(List<MeasureUnit> measureUnits) {
		this.measureUnits = measureUnits;
	}

	public List<ExerciseResult> getResults() {
		return results;
	}

	public void setResults(List<ExerciseResult> results) {
		this.results = results;
	}

	public List<Workout> getWorkouts() {
		return workouts;
	}

	public void setWorkouts(List<Workout> workouts) {
		this.workouts = workouts;
	}

	public BigDecimal getTotal() {
		return total;
	}

	public void setTotal(BigDecimal total) {
		this.total = total;
	}

	public String getWorkoutNotes() {
		return workoutNotes;
	}

	public void setWorkoutNotes(String workoutNotes) {
		this.workoutNotes = workoutNotes;
	}

	public boolean isSuperSet() {
		return superSet;
	}

	public void setSuperSet(boolean superSet) {
		// Worked out before the assignment, so setting the same value again clears a pending
		// change.
		this.supersetValueChanged = this.superSet != superSet;
		this.superSet = superSet;
	}

	/**
	 * Tells once whether the last setSuperSet changed the flag, so a list animates the change only
	 * on the first redraw after it.
	 */
	public boolean hasSupersetValueChanged() {
		boolean changed = supersetValueChanged;
		supersetValueChanged = false;
		return changed;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * Same row: equal ids. An exercise not stored yet (id 0) equals only itself.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		return id != 0 && id == ((Exercise) o).id;
	}

	@Override
	public int hashCode() {
		// The hash changes when the exercise is saved and gets its id, so an unsaved exercise
		// should not be kept in a hash set across the save.
		return id;
	}
}
