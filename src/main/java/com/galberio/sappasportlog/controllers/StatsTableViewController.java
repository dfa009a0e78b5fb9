/*
 * Fills the model for a table view of one exercise or one body measure. The startup event posts a
 * runnable that takes the first ID of each array. Depending on isExercisesActive, it loads either
 * the exercise with its measure units, recent workouts, per-workout notes and results, or the body
 * measure with its values. Each lookup that returns null marks the model as having no data and
 * stops the chain. handleMessage, dispose and the runnable synchronize on the controller, and the
 * destroy event disposes it.
 */
package com.galberio.sappasportlog.controllers;

import android.util.Log;

import com.galberio.core.controllers.AsyncController;
import com.galberio.sappasportlog.models.StatsTableViewModel;
import com.galberio.sappasportlog.persistence.DatabaseHelper;
import com.galberio.sappasportlog.persistence.DatabaseManager;
import com.galberio.sappasportlog.persistence.entities.BodyMeasure;
import com.galberio.sappasportlog.persistence.entities.BodyMeasureValue;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseResult;
import com.galberio.sappasportlog.persistence.entities.MeasureUnit;
import com.galberio.sappasportlog.persistence.entities.Workout;
import com.galberio.sappasportlog.persistence.entities.WorkoutExerciseJoin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Controller/Usecase of stats table view
 */
public class StatsTableViewController extends AsyncController {

    private static final String TAG = StatsTableViewController.class.getSimpleName();

    private final StatsTableViewModel model;

    public static final int DESTROY = 1;
    public static final int STARTUP = 2;

    public StatsTableViewController() {
        Log.d(TAG, "StatsTableViewController");
        this.model = new StatsTableViewModel();
    }

    @Override
    public synchronized int handleMessage(int controllerEvent, Object eventData) {

        // Stays 0 for an event code that matches neither case.
        int ret = 0;

        switch (controllerEvent) {
            case STARTUP:
                return onStartup(eventData);
            case DESTROY:
                return onDestroy(eventData);

        }
        return ret;
    }

    /**
     * Update view model
     *
     * @param eventData MessageEvent data
     * @return Return code
     */
    private int onStartup(Object eventData) {
        int ret = 0;

        @SuppressWarnings("unchecked") Map<String, Object> eventMap = (Map<String, Object>) eventData;
        // The keys here are spelled exerciseIds and bodyMeasureIds, unlike the exerciseIDs keys
        // read by the other stats controllers. isExercisesActive must be present, or unboxing
        // throws.
        final int[] exerciseIds = (int[]) eventMap.get("exerciseIds");
        final int[] bodyMeasureIds = (int[]) eventMap.get("bodyMeasureIds");
        final boolean isExercisesActive = (Boolean) eventMap.get("isExercisesActive");

        post(new Runnable() {
            @Override
            public void run() {
                synchronized (StatsTableViewController.this) {
                    // -1 stands for no ID, and only the first element of each array is used:
                    // exerciseIds {7, 9} loads exercise 7, and a null or empty array keeps -1.
                    int bodyMeasureId = -1;
                    int exerciseId = -1;


                    if ((bodyMeasureIds != null) && (bodyMeasureIds.length > 0)) {
                        bodyMeasureId = bodyMeasureIds[0];
                    }

                    if ((exerciseIds != null) && (exerciseIds.length > 0)) {
                        exerciseId = exerciseIds[0];
                    }

                    startup(exerciseId, bodyMeasureId, isExercisesActive);
                }
            }
        });

        return ret;
    }

    private void startup(Integer exerciseId, Integer bodyMeasureId, boolean isExercisesActive) {
        Log.d(TAG, "startup (exerciseId:" + exerciseId + ", bodyMeasureId:" + bodyMeasureId + ", isExercisesActive:" + isExercisesActive + ")");

        try {

            // The model's workout is reset to null before any loading.
            model.setWorkout(null);
            boolean dataFound = false;

            // Only the branch chosen by isExercisesActive runs: with it true, exerciseId -1 marks
            // no data even if a body measure ID was given.
            if (isExercisesActive) {
                if (exerciseId != -1) {
                    dataFound = true;
                    initExercises(exerciseId);
                }

            } else {
                if (bodyMeasureId != -1) {
                    dataFound = true;
                    initBodyMeasures(bodyMeasureId);
                }
            }

            if (!dataFound) {
                model.setNoData(true);
            }

            // Set even when no data was found; an exception skips it and is only logged, not
            // passed to ErrorUtil.
            model.setStartupDone(true);

        } catch (Exception e) {
            Log.e(TAG, "Error startup", e);
        }
    }

    private void initBodyMeasures(int bodyMeasureId) {
        Log.d(TAG, "initBodyMeasures (bodyMeasureId: " + bodyMeasureId + ")");
        BodyMeasure bodyMeasure = getHelper().getBodyMeasureById(bodyMeasureId);
        model.setBodyMeasure(bodyMeasure);

        if (model.getBodyMeasure() == null) {
            Log.w(TAG, "BodyMeasure could not be found in DB");
            model.setNoData(true);
        } else {
            if (model.getBodyMeasure() == null) {
                model.setNoData(true);
            } else {
                // Called without date limits, unlike the graph controller's range query.
                List<BodyMeasureValue> bodyMeasureValues = getHelper().getBodyMeasureValues(model.getBodyMeasure());
                if (bodyMeasureValues == null) {
                    Log.w(TAG, "No body measure values found for body measure " + bodyMeasure.getId());
                    model.setNoData(true);
                } else {
                    model.setBodyMeasureValues(model.getBodyMeasure(), bodyMeasureValues);
                }
            }
        }
    }


    private void initExercises(int exerciseId) {
        Log.d(TAG, "initExercises (exerciseId: " + exerciseId + ")");
        Exercise exercise = getHelper().getExerciseByID(exerciseId);
        model.setExercise(exercise);

        if (model.getExercise() == null) {
            Log.w(TAG, "Exercise could not be found in DB");
            model.setNoData(true);
        } else {

            List<MeasureUnit> measureUnits = getHelper().getMeasuresForExercise(exercise, true);
            model.setMeasures(measureUnits);
            // The check reads the measure units on the model's exercise, not the returned list; a
            // null there marks no data and skips the workout queries.
            if (model.getExercise().getMeasureUnits() == null) {
                Log.w(TAG, "Measures could not be found in DB");
                model.setNoData(true);
            } else {
                // Every later step depends on these IDs: the workouts, the notes for this exercise
                // in those workouts, and the results with sets limited to this single exercise.
                List<Integer> workoutIds = getHelper().getLastWorkoutIds(exercise);
                if (workoutIds == null) {
                    Log.w(TAG, "Workouts could not be found in DB");
                    model.setNoData(true);
                } else {
                    List<Workout> workouts = getHelper().getWorkoutByIDs(workoutIds);
                    model.setWorkouts(workouts);
                    // The exercise's workouts are checked after setWorkouts; only null stops
                    // loading, and an empty list goes on to the notes and results queries.
                    if (model.getExercise().getWorkouts() == null) {
                        model.setNoData(true);
                    } else {

                        List<WorkoutExerciseJoin> workoutExerciseNotes = getHelper().getWorkoutExerciseNotes(workoutIds, exerciseId);
                        model.setWorkoutExerciseNotes(workoutExerciseNotes);


                        Log.d(TAG, "Workout ids " + workoutIds);
                        ArrayList<Integer> exerciseIds = new ArrayList<Integer>();
                        exerciseIds.add(model.getExercise().getId());
                        List<ExerciseResult> exerciseResult = getHelper().getExerciseResultsWithSetsForWorkouts(workoutIds, exerciseIds);
                        model.setExerciseResults(exerciseResult);
                    }
                }
            }
        }
    }

    private int onDestroy(Object eventData) {
        // Disposes under the controller's reentrant lock and always returns 0.
        synchronized (this) {
            dispose();
            return 0;
        }
    }

    @Override
    protected synchronized void dispose() {
        super.dispose();
        model.dispose();
        Log.d(TAG, "dispose");
    }

    @Override
    public StatsTableViewModel getModel() {
        return model;
    }

    public DatabaseHelper getHelper() {
        return DatabaseManager.getHelper();
    }
}
