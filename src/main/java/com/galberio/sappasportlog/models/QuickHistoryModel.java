/*
 * Holds one exercise, with its workouts, measure units and results, plus startup and no-data flags
 * for a quick history view. Each setter changes state while holding the object's monitor and then
 * calls notifyObservers with its own change code after the lock is released. The calls must come
 * in order: setExercise first, because every later setter reads the exercise, then setWorkouts and
 * setMeasures, then setExerciseResults and setWorkoutExerciseNotes. Results are matched to the
 * exercise's measure units and attached to its workouts by id.
 */
package com.galberio.sappasportlog.models;

import android.util.Log;

import com.galberio.core.models.PropertyObservableImpl;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseResult;
import com.galberio.sappasportlog.persistence.entities.ExerciseSet;
import com.galberio.sappasportlog.persistence.entities.MeasureUnit;
import com.galberio.sappasportlog.persistence.entities.Workout;
import com.galberio.sappasportlog.persistence.entities.WorkoutExerciseJoin;
import com.galberio.sappasportlog.utils.ErrorUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class QuickHistoryModel extends PropertyObservableImpl {
    private static final String TAG = QuickHistoryModel.class.getSimpleName();
    public static final int STARTUP_DONE_CHANGE = 1;
    public static final int RESULTS_CHANGE = 2;
    public static final int EXERCISE_CHANGE = 3;
    public static final int WORKOUTS_CHANGE = 4;
    public static final int MEASURES_CHANGE = 5;
    public static final int NODATA_CHANGE = 6;

    private Exercise exercise;
    private Workout workout;
    private boolean isNoData;
    private boolean isStartupDone;

    /**
     * Clears the exercise and workout under the lock before the inherited dispose runs.
     */
    @Override
    public void dispose() {
        synchronized (this) {
            exercise = null;
            workout = null;
            super.dispose();
        }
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

    public Exercise getExercise() {
        synchronized (this) {
            return exercise;
        }
    }

    public void setExercise(Exercise exercise) {
        synchronized(this) {
            this.exercise = exercise;
        }

        notifyObservers(EXERCISE_CHANGE, null);
    }

    /**
     * Throws a NullPointerException if setExercise has not yet stored an exercise.
     */
    public void setWorkouts(List<Workout> workouts) {
        synchronized (this) {
            this.exercise.setWorkouts(workouts);
        }

        notifyObservers(WORKOUTS_CHANGE, null);
    }

    public void setMeasures(List<MeasureUnit> measures) {
        synchronized (this) {
            exercise.setMeasureUnits(measures);
        }

        notifyObservers(MEASURES_CHANGE, null);
    }


    /**
     * Works in two passes over the same list. The first pass rebinds each set's measure to the
     * exercise's unit with the same id and drops unusable sets. The second pass appends each
     * result to the workout whose id it names. Results whose workout id is not in the exercise's
     * workouts are left unattached.
     */
    public void setExerciseResults(List<ExerciseResult> exerciseResults) {
        try {
            synchronized (this) {

                // Must be filled by setMeasures beforehand; a null list throws at the inner loop
                // and is caught below.
                List<MeasureUnit> measureUnits = this.exercise.getMeasureUnits();

                // set MeasureUnit on ExerciseResult.sets
                // Avoid null serie sets
                List<ExerciseSet> newsets;
                for (ExerciseResult result : exerciseResults) {
                    newsets = new ArrayList<>();
                    if (result.getSets() != null) {
                        for (ExerciseSet set : result.getSets()) {
                            for (MeasureUnit measureUnit : measureUnits) {
                                // Compares ids only; a set with a null measure matches no unit
                                // here and is dropped below.
                                if (set.getMeasure() != null && measureUnit.getId() == set.getMeasure().getId()) {
                                    set.setMeasure(measureUnit);
                                    break;
                                }
                            }

                            // A set is kept only if its measure, matched or not, has a non-null
                            // unit. For example, from three sets, one with a null measure and one
                            // whose measure has a null unit, only the third survives.
                            if (set.getMeasure() != null && set.getMeasure().getUnit() != null) {
                                newsets.add(set);
                            }
                        }
                    }
                    // A result with null sets ends up with an empty list rather than null.
                    result.setSets(new CopyOnWriteArrayList<>(newsets));
                }


                // Attach each ExerciseResult to the Workout it belongs to
                List<Workout> workouts = this.exercise.getWorkouts();
                List<ExerciseResult> currResults;
                Workout currWorkout;

                for (ExerciseResult currExerciseResult : exerciseResults) {

                    // A result with a null workout throws here. Changes made before the exception
                    // stay in place, and observers are still notified below.
                    currWorkout = getWorkoutById(currExerciseResult.getWorkout().getId(), workouts);

                    if (currWorkout != null) {

                        currResults = currWorkout.getResults();

                        // Lists are created on demand, and results are appended to any the workout
                        // already holds.
                        if (currResults == null) {
                            currResults = new ArrayList<>();
                            currWorkout.setResults(currResults);
                        }

                        currResults.add(currExerciseResult);
                    }
                }

                // Once every result is attached, each non-null results list is replaced by a
                // CopyOnWriteArrayList copy. Workouts with no results keep null.
                for (Workout workout : workouts) {
                    currResults = workout.getResults();
                    if (currResults != null) {
                        workout.setResults(new CopyOnWriteArrayList<>(currResults));
                    }
                }


            }
        } catch (Exception ex) {
            Log.e(TAG, "Error setExerciseResults", ex);
        }

        notifyObservers(RESULTS_CHANGE, null);
    }

    /**
     * Linear search that returns the first workout with a matching id, or null when none matches.
     */
    private Workout getWorkoutById(int id, List<Workout> workouts) {

        for (Workout workout : workouts) {
            if (workout.getId() == id) {
                return workout;
            }
        }

        return null;
    }

    public void setNoData(boolean isNoData) {
        synchronized (this) {
            this.isNoData = isNoData;
        }

        notifyObservers(NODATA_CHANGE, null);
    }

    public boolean isNoData() {
        synchronized (this) {
            return this.isNoData;
        }
    }

    /**
     * Stores the workout without notifying observers.
     */
    public void setWorkout(Workout workout) {
        synchronized (this) {
            this.workout = workout;
        }
    }

    // Set workout notes to Workout objects
    public synchronized void setWorkoutExerciseNotes(List<WorkoutExerciseJoin> workoutExerciseJoin) {

        // A null list is ignored. For each join, the workout with a matching id gets the note and
        // superset flag, and unmatched ids are skipped. No notification is sent.
        if (workoutExerciseJoin == null) {
            return;
        }

        try {

            Workout w;

            for (WorkoutExerciseJoin j : workoutExerciseJoin) {
                w = this.getWorkoutById(j.getWorkout().getId(), this.exercise.getWorkouts());

                if (w != null) {
                    w.setWorkoutExerciseNotes(j.getDescription());
                    w.setExerciseSuperset(j.isSuperSet());
                }
            }

        } catch (Exception ex) {
            // Exceptions, such as a join with a null workout, are reported and logged, but the
            // notes already applied to earlier workouts are kept.
            ErrorUtil.handleSilentException(ex);
            Log.e(TAG, "Error setWorkoutExerciseNotes", ex);
        }

    }

    /**
     * Not synchronized. A position out of range, or a missing exercise or workouts list, is logged
     * and yields null.
     */
    public Workout getWorkoutByPos(int pos) {
        try {
            return this.exercise.getWorkouts().get(pos);
        } catch (Exception ex) {
            ErrorUtil.handleSilentException(ex);
            Log.e(TAG, "Error getWorkoutByPos", ex);
        }

        return null;
    }
}
