/*
 * Keeps an ExercisesModel of all exercise groups and exercises in step with the database.
 * handleMessage dispatches ExerciseViewEvent codes while holding the controller lock. Handlers
 * queue their database work with post, and each queued task takes the same lock before touching
 * the model. A successful change ends by rereading both lists, so the model is rebuilt from the
 * database rather than patched. Only a request to delete group 0 gets a non-zero result, and it is
 * refused at once.
 */
package com.galberio.sappasportlog.controllers;

import android.util.Log;

import com.galberio.core.controllers.AsyncController;
import com.galberio.sappasportlog.events.ExerciseViewEvent;
import com.galberio.sappasportlog.models.ExercisesModel;
import com.galberio.sappasportlog.persistence.DatabaseHelper;
import com.galberio.sappasportlog.persistence.DatabaseManager;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseGroup;
import com.galberio.sappasportlog.utils.ErrorUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExercisesController extends AsyncController {

    final private static String TAG = ExercisesController.class.getSimpleName();

    private final ExercisesModel model;

    public ExercisesController() {
        this.model = ExercisesModel.createInstance();
    }

    @Override
    public synchronized int handleMessage(int what, final Object data) {
        int result = 0;
        switch (what) {
            case ExerciseViewEvent.STARTUP:
                // startup
                result = onStartup(data);
                break;
            case ExerciseViewEvent.DELETE_EXERCISE:
                // delete exercise
                result = onDeleteExercise(data);
                break;
            case ExerciseViewEvent.EXERCISE_CREATED:
            // Creating and editing an exercise are handled alike: both just reload the lists.
            case ExerciseViewEvent.EXERCISE_EDITED:
                // exercise created
                result = onExerciseCreated();
                break;
            case ExerciseViewEvent.DISPOSE:
                // dispose
                result = onDispose(data);
                break;
            case ExerciseViewEvent.DELETE_ALL:
                // delete all exercises
                result = onDeleteAll(data);
                break;
            case ExerciseViewEvent.DELETE_EXERCISEGROUP:
                // delete exercise group
                result = onDeleteExerciseGroup(data);
                break;
            case ExerciseViewEvent.EXERCISE_GROUP_EDITED:
                // exercise group edited
                result = onExerciseGroupEdited(data);
                break;
        }

        return result;
    }

    /**
     * The data argument is not read; an edited group only triggers a reread of both lists from the
     * database.
     */
    private int onExerciseGroupEdited(Object data) {
        Log.d(TAG, "onExerciseGroupEdit()");

        post(new Runnable() {

            @Override
            public void run() {
                synchronized (ExercisesController.this) {
                    try {
                        getAllExerciseGroups();
                        getAllExercises();
                    } catch (Exception e) {
                        Log.e(TAG, "Error run", e);
                        ErrorUtil.handleSilentException(e);
                    }
                }
            }
        });

        return 0;
    }

    private int onDeleteExerciseGroup(Object data) {
        Log.d(TAG, "onEditExerciseGroup()");

        // Expects an Integer under "id"; a missing value throws NullPointerException on the
        // calling thread while unboxing.
        final int id = (Integer) ((Map<String, Object>) data).get("id");

        int result = 0;

        // ID 0 is refused synchronously with result 1 and nothing is queued. Any other ID returns
        // 0 before the deletion has run.
        if (id == 0) {
            Log.d(TAG, "onDeleteExerciseGroup(), trying to delete uncategorized exercise group");
            result = 1;
        } else {
            post(new Runnable() {

                @Override
                public void run() {
                    synchronized (ExercisesController.this) {
                        try {
                            // The group is looked up in the already loaded model, so an ID absent
                            // there is skipped with no error.
                            ExerciseGroup exerciseGroup = model.getExerciseGroupById(id);
                            if (exerciseGroup != null) {
                                boolean deleted = getHelper().deleteExerciseGroup(exerciseGroup);
                                // Lists are reread only when the helper reports that the deletion
                                // happened.
                                if (deleted) {
                                    getAllExerciseGroups();
                                    getAllExercises();
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error run", e);
                            ErrorUtil.handleSilentException(e);
                        }
                    }
                }
            });
        }

        return result;
    }

    private int onDeleteAll(Object data) {
        post(new Runnable() {

            @Override
            public void run() {
                synchronized (ExercisesController.this) {
                    try {
                        // The reload after deletion replaces both model lists with whatever the
                        // database still holds.
                        getHelper().deleteAllExercises();
                        getAllExerciseGroups();
                        getAllExercises();
                    } catch (Exception e) {
                        Log.e(TAG, "Error run", e);
                        ErrorUtil.handleSilentException(e);
                    }
                }
            }
        });
        return 0;
    }


    /**
     * Disposal is queued and runs under the controller lock rather than directly inside
     * handleMessage.
     */
    private int onDispose(Object data) {
        post(new Runnable() {

            @Override
            public void run() {
                synchronized (ExercisesController.this) {
                    dispose();
                }
            }

        });

        return 0;
    }

    private int onDeleteExercise(Object data) {
        // Casts to HashMap, so a Map of another class fails here with ClassCastException.
        final int id = (Integer) ((HashMap<String, Object>) data).get("id");

        post(new Runnable() {

            @Override
            public void run() {
                synchronized (ExercisesController.this) {
                    // The model's deleteExercise returns the exercise to remove. Null leaves the
                    // database untouched and skips the reload.
                    Exercise exercise = model.deleteExercise(id);
                    if (exercise != null) {
                        getHelper().deleteExercise(exercise);
                        getAllExerciseGroups();
                        getAllExercises();
                    }
                }
            }
        });

        return 0;
    }

    private int onExerciseCreated() {

        post(new Runnable() {

            @Override
            public void run() {
                synchronized (ExercisesController.this) {
                    getAllExerciseGroups();
                    getAllExercises();
                }
            }
        });

        return 0;
    }

    private int onStartup(Object data) {
        Map<String, Object> inputData = (Map<String, Object>) data;

        post(new Runnable() {

            @Override
            public void run() {
                synchronized (ExercisesController.this) {
                    getAllExerciseGroups();
                    getAllExercises();
                    // Marked done only after both lists are loaded.
                    model.setStartupDone(true);
                }
            }

        });

        return 0;
    }

    private void getAllExerciseGroups() {
        Log.d(TAG, "getAllExerciseGroups()");

        List<ExerciseGroup> exerciseGroups = getHelper().getAllExerciseGroups(false);
        this.model.setExerciseGroups(exerciseGroups);

    }

    private void getAllExercises() {
        Log.d(TAG, "getAllExercises()");

        List<Exercise> exercises = getHelper().getAllExercises();
        this.model.setExercises(exercises);

    }

    @Override
    synchronized protected void dispose() {
        Log.d(TAG, "dispose()");
        super.dispose();
        this.model.dispose();
    }

    @Override
    public ExercisesModel getModel() {
        return this.model;
    }

    /**
     * Fetched from DatabaseManager on each call instead of being held in a field.
     */
    public DatabaseHelper getHelper() {
        return DatabaseManager.getHelper();
    }
}
