/*
 * Observable state for creating or editing an exercise: the available measure units, the exercise
 * groups, the exercise being edited, the last saved exercise and the largest exercise id.
 * Instances come only from createInstance. Each setter stores its value under the object's monitor
 * and then notifies observers; every event has a null argument except EXERCISE_MAX_ID_CHANGE,
 * which carries the new id.
 */
package com.galberio.sappasportlog.models;

import com.galberio.core.models.PropertyObservableImpl;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseGroup;
import com.galberio.sappasportlog.persistence.entities.MeasureUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NewExerciseModel extends PropertyObservableImpl {

	private static final String TAG = NewExerciseModel.class.getSimpleName();

	public static final int MEASURE_UNITS_CHANGE = 1;
	public static final int EXERCISE_SAVING_FINISHED = 3;
	public static final int EDITABLE_EXERCISE_CHANGE = 4;
	public static final int EXERCISE_MAX_ID_CHANGE = 5;
	public static final int STARTUP_DONE_CHANGE = 6;
	public static final int EXERCISE_GROUPS_CHANGE = 7;

	private List<MeasureUnit> measureUnits;
	private Exercise savedAdded;
	private Exercise editableExercise;
	private int maxExerciseID;
	private boolean isStartupDone;
	private List<ExerciseGroup> exerciseGroups;

	private NewExerciseModel() {

	}

	public List<MeasureUnit> getMeasureUnits() {
		synchronized (this) {
			return measureUnits;
		}
	}

	/**
	 * Does nothing when the same list object is passed again. Otherwise, when both the old and new
	 * lists exist, each new unit calls consume with the old unit that has its id. Then the new
	 * list replaces the old one and MEASURE_UNITS_CHANGE fires.
	 */
	public void setMeasureUnits(List<MeasureUnit> measureUnits) {
		boolean fireUpdate = false;
		synchronized (this) {
			if (measureUnits != this.measureUnits) {

				if (this.measureUnits != null && measureUnits != null) {
					for (MeasureUnit measureUnit : measureUnits) {
						for (MeasureUnit mUnit : this.measureUnits) {
							if (mUnit.getId() == measureUnit.getId()) {
								measureUnit.consume(mUnit);
							}
						}
					}
				}

				this.measureUnits = measureUnits;
				fireUpdate = true;
			}
		}

		if (fireUpdate) {
			notifyObservers(MEASURE_UNITS_CHANGE, null);
		}
	}

	/**
	 * Clears references; maxExerciseID and isStartupDone keep their values.
	 */
	@Override
	public void dispose() {
		synchronized (this) {

			savedAdded = null;
			measureUnits = null;
			exerciseGroups = null;
			editableExercise = null;

			super.dispose();
		}
	}

	/**
	 * Needs a non-null unit list and a non-null measureID; unlike getMeasureByID it has no null
	 * guard.
	 */
	public MeasureUnit getMeasureUnitByID(Integer measureID) {

		for (MeasureUnit measureUnit : getMeasureUnits()) {
			if (measureUnit.getId() == measureID.intValue()) {
				return measureUnit;
			}
		}

		return null;
	}

	public void setSavedExercise(Exercise addExercise) {
		synchronized (this) {
			savedAdded = addExercise;
		}
		notifyObservers(EXERCISE_SAVING_FINISHED, null);
	}

	public Exercise getSavedAdded() {
		synchronized (this) {
			return savedAdded;
		}
	}

	public Exercise getEditableExercise() {
		synchronized (this) {
			return editableExercise;
		}
	}

	public void setEditableExercise(Exercise editableExercise) {
		synchronized (this) {

			this.editableExercise = editableExercise;
		}
		notifyObservers(EDITABLE_EXERCISE_CHANGE, null);
	}

	public static NewExerciseModel createInstance() {
		return new NewExerciseModel();
	}

	public MeasureUnit getMeasureByID(int measureID) {
		synchronized (this) {
			if (this.measureUnits != null) {
				for (MeasureUnit measureUnit : this.measureUnits) {
					if (measureUnit.getId() == measureID) {
						return measureUnit;
					}
				}
			}

			return null;
		}
	}

	/**
	 * Returns the units whose id appears in measureIds, in the order of the unit list rather than
	 * of measureIds. An id listed twice adds its unit twice: units [3,5] with ids {5,3,5} give
	 * [3,5,5]. Returns null when no units are set.
	 */
	public List<MeasureUnit> getSelectedMeasureUnits(long[] measureIds) {
		synchronized (this) {
			List<MeasureUnit> measures = getMeasureUnits();
			if (measures == null) {
				return null;
			}

			List<MeasureUnit> list = new ArrayList<MeasureUnit>();

			for (MeasureUnit mUnit : measures) {

				for (long id : measureIds) {
					if (id == mUnit.getId()) {
						list.add(mUnit);
					}
				}
			}

			return list;
		}

	}

	public int getMaxExerciseID() {
		synchronized (this) {
			return maxExerciseID;
		}
	}

	public void setMaxExerciseID(int maxExerciseID) {
		synchronized (this) {
			this.maxExerciseID = maxExerciseID;
		}
		notifyObservers(EXERCISE_MAX_ID_CHANGE, maxExerciseID);
	}

	/**
	 * Reads only the given exercise, not model state, and returns null when the exercise has no
	 * unit list.
	 */
	public ArrayList<Integer> getMeasureUnitsIds(Exercise exercise) {
		List<MeasureUnit> mUnits = exercise.getMeasureUnits();
		if (mUnits == null) {
			return null;
		}

		ArrayList<Integer> list = new ArrayList<Integer>();
		for (MeasureUnit measure : mUnits) {
			list.add(measure.getId());
		}
		return list;
	}

	public boolean isStartupDone() {
		synchronized (this) {
			return isStartupDone;
		}
	}

	public void setStartupDone(boolean isStartupDone) {
		synchronized (this) {
			this.isStartupDone = isStartupDone;
		}

		notifyObservers(STARTUP_DONE_CHANGE, null);
	}

	/**
	 * Keeps the given list itself, or a new CopyOnWriteArrayList when it is null, and inserts a
	 * newly constructed ExerciseGroup at index 0. So a caller's list gains that entry and must
	 * support add.
	 */
	public void setExerciseGroups(List<ExerciseGroup> groups) {
		synchronized (this) {
			this.exerciseGroups = groups;
			if (exerciseGroups == null) {
				this.exerciseGroups = new CopyOnWriteArrayList<ExerciseGroup>();
			}

			ExerciseGroup group = new ExerciseGroup();
			exerciseGroups.add(0, group);
		}
		notifyObservers(EXERCISE_GROUPS_CHANGE, null);
	}

	public List<ExerciseGroup> getExerciseGroups() {
		synchronized (this) {
			return exerciseGroups;
		}
	}

	public ExerciseGroup getExerciseGroupById(int id) {
		synchronized (this) {
			for (ExerciseGroup exerciseGroup : this.exerciseGroups) {
				if (exerciseGroup.getId() == id) {
					return exerciseGroup;
				}
			}

			return null;
		}
	}
	
	/**
	 * indexOf compares with equals and returns -1 when the group is absent; it reads the list
	 * without the monitor and needs setExerciseGroups to have run.
	 */
	public int getExerciseGroupPosition(ExerciseGroup group){
		return this.exerciseGroups.indexOf(group);
	}
}
