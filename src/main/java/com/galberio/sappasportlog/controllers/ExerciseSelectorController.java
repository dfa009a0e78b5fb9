/*
 * Loads all exercise groups and exercises into an ExerciseSelectorModel, driven by integer codes
 * sent to handleMessage. Each handler does its light work at once, then queues the database reads
 * with post. Every queued task locks the controller, as handleMessage does, so model updates do
 * not interleave. STARTUP records the exclude and checked exercise arrays and marks startup done
 * only after both lists load. EXERCISE_CREATED reloads the lists, and DISPOSE queues disposal.
 */
package com.galberio.sappasportlog.controllers;

import android.util.Log;

import com.galberio.core.controllers.AsyncController;
import com.galberio.sappasportlog.models.ExerciseSelectorModel;
import com.galberio.sappasportlog.persistence.DatabaseHelper;
import com.galberio.sappasportlog.persistence.DatabaseManager;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseGroup;
import com.galberio.sappasportlog.utils.ErrorUtil;

import java.util.List;
import java.util.Map;

public class ExerciseSelectorController extends AsyncController {
    @SuppressWarnings("unused")
    private static final String TAG = ExerciseSelectorController.class.getSimpleName();

    /**
     * Message codes for handleMessage; any other code is ignored and returns 0.
     */
    public static final int STARTUP = 1;
    public static final int DISPOSE = 2;
    public static final int EXERCISE_CREATED = 3;

    private final ExerciseSelectorModel model;

    public ExerciseSelectorController() {
        this.model = new ExerciseSelectorModel();
    }

    @Override
    public synchronized int handleMessage(int what, final Object data) {
        int result = 0;
        switch (what) {
            case EXERCISE_CREATED:
                result = onExerciseCreated(data);
                break;
            case STARTUP:
                result = onStartup(data);
                break;
            case DISPOSE:
                result = onDispose(data);
                break;
        }

        return result;
    }

    private int onExerciseCreated(final Object data) {
        @SuppressWarnings({"cast", "unchecked"})
        final int exerciseId = (Integer) ((Map<String, Object>) data).get("exerciseId");

        post(new Runnable() {

            @Override
            public void run() {
                synchronized (ExerciseSelectorController.this) {
                    try {
                        getAllExerciseGroups();
                        getAllExercises();
                    } catch (Exception e) {
                        Log.e(TAG, "Error onRefreshExercises", e);
                        ErrorUtil.handleSilentException(e);
                    }
                }
            }
        });

        return 0;
    }

    private int onDispose(Object data) {
        Log.d(TAG, "onDispose()");
        post(new Runnable() {

            @Override
            public void run() {
                synchronized (ExerciseSelectorController.this) {
                    dispose();
                }
            }

        });
        return 0;
    }

    @Override
    synchronized protected void dispose() {
        Log.d(TAG, "dispose()");
        this.model.dispose();
        super.dispose();
    }

    private int onStartup(final Object data) {
        Log.d(TAG, "onStartup()");

        @SuppressWarnings({"unchecked", "cast"})
        Map<String, Object> inputData = (Map<String, Object>) data;

        int[] excludeExercises = (int[]) inputData.get("exclude");
        int[] checkedExercises = (int[]) inputData.get("checkedExercises");

        // Set before the load is queued, so the model holds both arrays by the time the lists
        // arrive.
        this.model.setExludeExercises(excludeExercises);
        this.model.setCheckedExercises(checkedExercises);

        post(new Runnable() {

            @Override
            public void run() {
                synchronized (ExerciseSelectorController.this) {
                    getAllExerciseGroups();
                    getAllExercises();
                    // Set last, so startup counts as done only once both lists are in the model.
                    model.setStartupDone(true);
                }
            }
        });

        return 0;
    }

    private void getAllExerciseGroups() {
        Log.d(TAG, "getAllExerciseGroups()");

        // Replaces the model's group list with a fresh database read.
        List<ExerciseGroup> exerciseGroups = getHelper().getAllExerciseGroups(false);
        this.model.setExerciseGroups(exerciseGroups);
    }

    private void getAllExercises() {
        Log.d(TAG, "getAllExercises()");

        List<Exercise> exercises = getHelper().getAllExercises();
        this.model.setExercises(exercises);

    }

    @Override
    public ExerciseSelectorModel getModel() {
        return this.model;
    }

    /**
     * The helper is fetched from DatabaseManager on each call instead of being held in a field.
     */
    private DatabaseHelper getHelper() {
        return DatabaseManager.getHelper();
    }
}
