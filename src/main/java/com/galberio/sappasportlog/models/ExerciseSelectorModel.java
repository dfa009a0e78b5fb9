package com.galberio.sappasportlog.models;

import com.galberio.core.models.PropertyObservableImpl;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Model of the exercise selector: the exercise groups with their exercises (excluded exercises
 * left out) and the ids of the exercises checked at start. State is guarded by this instance's
 * monitor, and observers are notified outside the lock.
 */
public class ExerciseSelectorModel extends PropertyObservableImpl {

    /**
     * Startup data was loaded
     */
    public static final int STARTUP_DONE_CHANGE = 1;
    /**
     * Exercises and their groups have changed
     */
    public static final int EXERCISES_CHANGE = 2;

    /**
     * All fields are read and written under this instance's monitor.
     */
    private List<ExerciseGroup> exerciseGroups;
    private int[] excludeExercises;
    private int[] checkedExercises;
    private boolean isStartupDone;

    @Override
    public void dispose() {
        synchronized (this) {
            // Cleared under the lock, so a reader sees either the old state or nulls.
            exerciseGroups = null;
            excludeExercises = null;
            checkedExercises = null;
            super.dispose();
        }
    }

    /**
     * @param excludeExercises ids of exercises left out of the list, may be {@literal null}
     */
    public void setExludeExercises(int[] excludeExercises) {
        synchronized (this) {
            this.excludeExercises = excludeExercises;
        }
    }

    /**
     * @param checkedExercises ids of exercises checked at start, may be {@literal null}
     */
    public void setCheckedExercises(int[] checkedExercises) {
        synchronized (this) {
            this.checkedExercises = checkedExercises;
        }
    }

    public int[] getCheckedExerciseIds() {
        synchronized (this) {
            // Returns the array passed to setCheckedExercises itself.
            return checkedExercises;
        }
    }

    /**
     * @return positions of the groups holding a checked exercise, or {@literal null} when nothing
     * is checked or no groups are loaded
     */
    public Integer[] getCheckedGroupPositions() {
        synchronized (this) {
            if (checkedExercises == null || exerciseGroups == null) {
                return null;
            }

            List<Integer> positions = new ArrayList<>();
            for (int i = 0; i < exerciseGroups.size(); i++) {
                List<Exercise> groupExercises = exerciseGroups.get(i).getExercises();
                if (groupExercises != null) {
                    for (Exercise e : groupExercises) {
                        // One match is enough, so each position appears once, in group order.
                        // Example: checked ids in the groups at positions 0 and 2 give [0, 2].
                        if (contains(checkedExercises, e.getId())) {
                            positions.add(i);
                            break;
                        }
                    }
                }
            }

            // An empty array, not null, when groups are loaded but no checked id matches.
            return positions.toArray(new Integer[positions.size()]);
        }
    }

    public List<ExerciseGroup> getExerciseGroups() {
        synchronized (this) {
            return exerciseGroups;
        }
    }

    /**
     * Keeps the given list and appends the uncategorized group (id 0) to it. Must be called before
     * setExercises.
     */
    public void setExerciseGroups(List<ExerciseGroup> exerciseGroupList) {
        synchronized (this) {
            this.exerciseGroups = ExercisesModel.withUncategorized(exerciseGroupList);
        }
    }

    /**
     * Leaves out the excluded exercises, puts every other exercise into its group (exercises
     * without a known group go to the group with id 0) and keeps only the groups that have
     * exercises.
     */
    public void setExercises(List<Exercise> newExercises) {
        synchronized (this) {
            // With no groups set yet, the exercises are dropped but observers are still notified.
            if (newExercises != null && exerciseGroups != null) {
                List<Exercise> shown = new ArrayList<>();
                for (Exercise e : newExercises) {
                    // A null exclude list keeps every exercise.
                    if (excludeExercises == null || !contains(excludeExercises, e.getId())) {
                        shown.add(e);
                    }
                }
                exerciseGroups = ExercisesModel.groupExercises(exerciseGroups, shown);
            }
        }

        // Notified outside the lock, so an observer can call back into the model without holding
        // it.
        notifyObservers(EXERCISES_CHANGE, null);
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

    private static boolean contains(int[] ids, int id) {
        for (int i : ids) {
            if (i == id) {
                return true;
            }
        }
        return false;
    }
}
