/*
 * Holds the startup and edit-mode flags, the group being edited and the most recently added group,
 * each read and written under the object's monitor. setStartupDone and setExerciseGroupAdded
 * notify observers with STARTUP_DONE and GROUP_ADDED after releasing the lock.
 */
package com.galberio.sappasportlog.models;

import com.galberio.core.models.PropertyObservableImpl;
import com.galberio.sappasportlog.persistence.entities.ExerciseGroup;

public class NewExerciseGroupModel extends PropertyObservableImpl {

	public static final int GROUP_ADDED = 1;
	public static final int STARTUP_DONE = 2;

	private boolean isStartupDone;

	private boolean isEditMode;
	private ExerciseGroup editableGroup;
	private ExerciseGroup isExerciseGroupAdded;

	@Override
	public void dispose() {
		synchronized (this) {
			super.dispose();
		}
	}

	public boolean isStartupDone() {
		synchronized (this) {
			return isStartupDone;
		}

	}

	/**
	 * STARTUP_DONE fires on every call, even when the flag is unchanged.
	 */
	public void setStartupDone(boolean isStartupDone) {
		synchronized (this) {
			this.isStartupDone = isStartupDone;
		}

		notifyObservers(STARTUP_DONE, null);
	}

	public boolean isEditMode() {
		synchronized (this) {
			return isEditMode;
		}
	}

	public void setEditMode(boolean isEditMode) {
		synchronized (this) {
			this.isEditMode = isEditMode;
		}
	}

	public ExerciseGroup getEditableGroup() {
		synchronized (this) {
			return editableGroup;
		}
	}

	public void setEditableGroup(ExerciseGroup exitableGroup) {
		synchronized (this) {
			this.editableGroup = exitableGroup;
		}
	}

	public ExerciseGroup getExerciseGroupAdded() {
		synchronized (this) {
			return isExerciseGroupAdded;
		}
	}

	/**
	 * GROUP_ADDED carries a null argument, so observers read the group back through
	 * getExerciseGroupAdded.
	 */
	public void setExerciseGroupAdded(ExerciseGroup isExerciseGroupAdded) {
		synchronized (this) {
			this.isExerciseGroupAdded = isExerciseGroupAdded;
		}
		notifyObservers(GROUP_ADDED, null);
	}

}
