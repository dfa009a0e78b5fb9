package com.galberio.sappasportlog.persistence.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;

/**
 * The value of one measure in an exercise result. hasPreceeding marks a value that was filled
 * in from an earlier result rather than typed.
 */
@DatabaseTable(tableName = "exercise_sets")
public class ExerciseSet {

	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * A null value means nothing was entered; the training model clears sets this way.
	 */
	@DatabaseField(columnName = "value")
	private BigDecimal value;

	@DatabaseField(columnName = "measure_id", foreign = true)
	private MeasureUnit measure;

	@DatabaseField(columnName = "result_id", foreign = true)
	private ExerciseResult result;

	/**
	 * Not a column, so the mark is lost when the set is read again.
	 */
	private boolean hasPreceeding;

	public ExerciseSet() {
	}

	public int getId() {
		return id;
	}

	public BigDecimal getValue() {
		return value;
	}

	public void setValue(BigDecimal value) {
		this.value = value;
	}

	public MeasureUnit getMeasure() {
		return measure;
	}

	public void setMeasure(MeasureUnit measure) {
		this.measure = measure;
	}

	public ExerciseResult getResult() {
		return result;
	}

	public void setResult(ExerciseResult result) {
		this.result = result;
	}

	public boolean isHasPreceeding() {
		return hasPreceeding;
	}

	public void setHasPreceeding(boolean hasPreceeding) {
		this.hasPreceeding = hasPreceeding;
	}

	/**
	 * Same row: equal ids. A set not stored yet (id 0) equals only itself, so the unsaved sets of
	 * a new entry stay apart as map keys.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		return id != 0 && id == ((ExerciseSet) o).id;
	}

	@Override
	public int hashCode() {
		// The hash changes when the set is saved, so a map keyed by unsaved sets must be rebuilt
		// after saving.
		return id;
	}
}
