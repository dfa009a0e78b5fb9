/*
 * Backs a table for one exercise or one body measure, assembling the loaded data onto that object
 * and telling observers which piece changed through the codes below. setExercise must come before
 * setWorkouts, setMeasures, setExerciseResults and setWorkoutExerciseNotes, all of which
 * dereference the current exercise, and setExerciseResults also reads the measure units and
 * workouts those earlier calls stored. Results are normalized against the exercise's measure units
 * and then hung on their workouts, so after that call rows read through getWorkoutByPos carry
 * their results. Fields are accessed under the model's monitor, and notifications are sent after
 * the lock is released.
 */
package com.galberio.sappasportlog.models;

import android.util.Log;

import com.galberio.core.models.PropertyObservableImpl;
import com.galberio.sappasportlog.persistence.entities.BodyMeasure;
import com.galberio.sappasportlog.persistence.entities.BodyMeasureValue;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseResult;
import com.galberio.sappasportlog.persistence.entities.ExerciseSet;
import com.galberio.sappasportlog.persistence.entities.MeasureUnit;
import com.galberio.sappasportlog.persistence.entities.Workout;
import com.galberio.sappasportlog.persistence.entities.WorkoutExerciseJoin;
import com.galberio.sappasportlog.utils.ErrorUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatsTableViewModel extends PropertyObservableImpl {
    private static final String TAG = StatsTableViewModel.class.getSimpleName();
    private Exercise exercise;
    private BodyMeasure bodyMeasure;
    private boolean isStartupDone;
    private Workout workout;
    private boolean isNoData;

    /**
     * Change codes passed to observers; BODYMEASURE_VALUES_CHANGE also carries the affected
     * measure as the argument.
     */
    public static final int STARTUP_DONE_CHANGE = 1;
    public static final int EXERCISE_RESULTS_CHANGE = 2;
    public static final int EXERCISE_CHANGE = 3;
    public static final int WORKOUTS_CHANGE = 4;
    public static final int MEASURES_CHANGE = 5;
    public static final int NODATA_CHANGE = 6;
    public static final int BODYMEASURE_CHANGE = 7;
    public static final int BODYMEASURE_VALUES_CHANGE = 8;

    @Override
    public void dispose() {
        // Only the references are dropped; the lists hanging off the exercise and body measure
        // stay on those objects.
        synchronized (this) {
            exercise = null;
            bodyMeasure = null;
            workout = null;
            super.dispose();
        }
    }

    public boolean isStartupDone() {
        synchronized (this) {
            return isStartupDone;
        }
    }

    public void setStartupDone(boolean startupDone) {
        synchronized (this) {
            isStartupDone = startupDone;
        }
        notifyObservers(STARTUP_DONE_CHANGE, null);
    }

    public Exercise getExercise() {
        synchronized (this) {
            return exercise;
        }
    }

    public void setExercise(Exercise exercise) {
        synchronized (this) {
            this.exercise = exercise;
        }
        notifyObservers(EXERCISE_CHANGE, null);
    }

    public void setBodyMeasure(BodyMeasure bodyMeasure) {
        synchronized (this) {
            this.bodyMeasure = bodyMeasure;
        }
        notifyObservers(BODYMEASURE_CHANGE, null);
    }

    /**
     * Stores the workouts on the current exercise, so setExercise must come first; a null exercise
     * throws here, outside any catch.
     */
    public void setWorkouts(List<Workout> workouts) {
        synchronized (this) {
            exercise.setWorkouts(workouts);
        }
        notifyObservers(WORKOUTS_CHANGE, null);
    }

    /**
     * Same precondition as setWorkouts; setExerciseResults later matches set measures against this
     * list.
     */
    public void setMeasures(List<MeasureUnit> measures) {
        synchronized (this) {
            exercise.setMeasureUnits(measures);
        }
        notifyObservers(MEASURES_CHANGE, null);
    }

    /**
     * Merges loaded results into the exercise graph in two passes: first it normalizes each
     * result's sets, then attaches each result to its workout. Any exception is logged and
     * observers are still notified, with changes made before the failure left in place.
     */
    public void setExerciseResults(List<ExerciseResult> results) {
        try {
            synchronized (this) {
                //now include measures
                List<MeasureUnit> measures = exercise.getMeasureUnits();

                //update the sets with the matching measure unit of the exercise
                for (ExerciseResult result : results) {
                    List<ExerciseSet> newsets = new ArrayList<>();
                    if (result.getSets() != null) {
                        for (ExerciseSet exerciseSet : result.getSets()) {
                            for (MeasureUnit mu : measures) {
                                // Swaps in the exercise's own MeasureUnit with the same ID, so
                                // sets share one object per unit: a set whose measure has ID 2
                                // gets the exercise's unit 2, while a set with ID 5 not in the
                                // exercise keeps its own measure.
                                if (exerciseSet.getMeasure() != null && mu.getId() == exerciseSet.getMeasure().getId()) {
                                    exerciseSet.setMeasure(mu);
                                    break;
                                }
                            }
                            //only accept sets whose measure has a unit
                            if (exerciseSet.getMeasure() != null && exerciseSet.getMeasure().getUnit() != null) {
                                newsets.add(exerciseSet);
                            }
                        }
                    }
                    // Sets are dropped when their measure or its unit is null; a result with no
                    // sets ends with an empty list rather than null.
                    result.setSets(new CopyOnWriteArrayList<>(newsets));
                }

                //now include results
                List<Workout> workouts = exercise.getWorkouts();
                //attach each result to the workout it belongs to
                for (ExerciseResult r : results) {
                    // Results whose workout ID is not among the exercise's workouts are dropped.
                    // Results are appended, so calling this twice with the same results lists them
                    // twice in each workout.
                    Workout workout = getWorkoutById(r.getWorkout().getId(), workouts);
                    if (workout != null) {
                        List<ExerciseResult> xWorkoutResults = workout.getResults();
                        if (xWorkoutResults == null) {
                            // Creates the list on the first result for a workout; the final pass
                            // below wraps it.
                            xWorkoutResults = new ArrayList<>();
                            workout.setResults(xWorkoutResults);
                        }
                        xWorkoutResults.add(r);
                    }
                }
                //share the results as copy-on-write lists
                for (Workout w : workouts) {
                    List<ExerciseResult> resultList = w.getResults();
                    if (resultList != null) {
                        // Every non-null result list, including ones present before this call, is
                        // replaced by a copy-on-write copy.
                        w.setResults(new CopyOnWriteArrayList<>(resultList));
                    }
                }
            }
        }catch (Exception e) {
            Log.e(TAG, "Error setExerciseResults", e);
        }

        notifyObservers(EXERCISE_RESULTS_CHANGE, null);
    }

    /**
     * Linear scan returning the first workout with the ID, or null; a null list throws.
     */
    private Workout getWorkoutById(int id, List<Workout> workouts) {
        Workout w;
        Iterator<Workout> it = workouts.iterator();
        while (it.hasNext()) {
            w = it.next();
            if (w.getId() == id) {
                return w;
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
            return isNoData;
        }
    }

    public void setWorkout(Workout workout) {
        synchronized (this) {
            this.workout = workout;
        }
    }

    /**
     * For each join row, copies its description and superset flag onto the matching workout of the
     * current exercise; rows for unknown workouts are skipped and a null list does nothing.
     * Failures are reported silently, not rethrown, and no observer is notified.
     */
    public synchronized void setWorkoutExerciseNotes(List<WorkoutExerciseJoin> results) {
        try {
            if (results !=null) {
                for (WorkoutExerciseJoin join : results) {
                    Workout w = getWorkoutById(join.getWorkout().getId(), exercise.getWorkouts());
                    if (w != null) {
                        w.setWorkoutExerciseNotes(join.getDescription());
                        w.setExerciseSuperset(join.isSuperSet());
                    }
                }
            }
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error setWorkoutExerciseNotes", e);
        }
    }

    /**
     * Indexes into the current exercise's workout list; a missing exercise, missing list or
     * out-of-range position yields null after reporting the error.
     */
    public Workout getWorkoutByPos(int pos) {
        Workout w;
        try {
            w = exercise.getWorkouts().get(pos);
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error getWorkoutByPos", e);
            w = null;
        }
        return w;
    }

    /**
     * Same null-on-failure lookup, over the values of the current body measure.
     */
    public BodyMeasureValue getBodyMeasureByPos(int pos) {
        BodyMeasureValue bmv;
        try {
            bmv = bodyMeasure.getValues().get(pos);
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error getBodyMeasureByPos", e);
            bmv = null;
        }
        return bmv;
    }

    public synchronized BodyMeasure getBodyMeasure() {
        return bodyMeasure;
    }

    /**
     * Locks the model, not bMeasure, while storing the values; observers get bMeasure as the
     * argument so they can tell which measure changed.
     */
    public void setBodyMeasureValues(BodyMeasure bMeasure, List<BodyMeasureValue> values) {
        synchronized (this) {
            bMeasure.setValues(values);
        }
        notifyObservers(BODYMEASURE_VALUES_CHANGE, bMeasure);
    }
}
