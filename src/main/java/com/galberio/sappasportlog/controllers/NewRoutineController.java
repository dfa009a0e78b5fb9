/*
 * Drives the screen that creates or edits a routine: a list of exercises, some of which can be
 * marked as a superset. handleMessage holds the controller lock and sends each view event to a
 * handler that returns a status: 0 on success, a positive validation code, or -1 after an
 * exception. Startup and dispose go through post and take the same lock. The exercise catalog and
 * the exercises added to the routine live in NewRoutineModel. Changes to the added list stay in
 * the model until a create or edit saves the routine through DatabaseHelper.
 */
package com.galberio.sappasportlog.controllers;

import android.util.Log;

import com.galberio.core.controllers.AsyncController;
import com.galberio.sappasportlog.events.NewRoutineViewEvent;
import com.galberio.sappasportlog.models.NewRoutineModel;
import com.galberio.sappasportlog.persistence.DatabaseHelper;
import com.galberio.sappasportlog.persistence.DatabaseManager;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.Routine;
import com.galberio.sappasportlog.utils.ErrorUtil;

import java.util.List;
import java.util.Map;

/**
 * Controller for New Routine flow
 */
public class NewRoutineController extends AsyncController {
    private static final String TAG = NewRoutineController.class.getSimpleName();
    /**
     * Created with the controller and released in dispose.
     */
    private final NewRoutineModel model;

    public NewRoutineController() {
        model = new NewRoutineModel();
    }

    @Override
    public synchronized int handleMessage(int msg, Object message) {
        int result = 0;
        switch(msg) {
            case NewRoutineViewEvent.STARTUP:
                result = onStartup(message);
                break;
            case NewRoutineViewEvent.DISPOSE:
                result = onDispose(message);
                break;
            case NewRoutineViewEvent.CREATE_ROUTINE:
                result = onCreateRoutine(message);
                break;
            case NewRoutineViewEvent.ADD_EXERCISES:
                result = onAddExercises(message);
                break;
            case NewRoutineViewEvent.REFRESH_EXERCISES:
                result = onRefreshExercises(message);
                break;
            case NewRoutineViewEvent.REMOVE_EXERCISE:
                result = onRemoveExercise(message);
                break;
            case NewRoutineViewEvent.SWAP_ACTIVE_EXERCISES:
                result = onSwapActiveExercises(message);
                break;
            case NewRoutineViewEvent.EDIT_ROUTINE:
                result = onEditRoutine(message);
                break;
            case NewRoutineViewEvent.CHANGE_SUPERSET_STATE:
                result = onChangeSupersetState(message);
                break;
        }
        return result;
    }

    /**
     * Any failure, such as a missing key, is reported silently through ErrorUtil and logged, and
     * the view gets -1.
     */
    private int onChangeSupersetState(Object message) {
        Log.d(TAG,"onChangeSupersetState");
        try {
            Map<String,Object> map = (Map<String,Object>)message;
            int position = (int)map.get("position");
            boolean isSet = (boolean)map.get("set");
            model.changeExercisesSuperset(position,isSet);
        } catch (Exception ex) {
            ErrorUtil.handleSilentException(ex);
            Log.e(TAG,"Error onChangeSupersetState",ex);
            return -1;
        }
        return 0;
    }

    /**
     * Runs the same checks as onCreateRoutine: 1 for an empty name, 2 for no added exercises.
     * Otherwise the routine loaded at startup is renamed, given the model's added exercises, and
     * updated.
     */
    private int onEditRoutine(Object message) {
        int result = -1;
        try {
            Map<String,Object> map = (Map<String,Object>)message;
            String name = (String)map.get("name");
            result = validateName(name);
            if (result != 0)
                return result;
            result = validateExercises();
            if (result == 0) {
                // This is set only by a startup in edit mode. If it is absent, the resulting
                // NullPointerException is caught and -1 is returned.
                Routine currentRoutine = model.getEditableRoutine();
                currentRoutine.setName(name);
                currentRoutine.setExercises(model.getAddedExercises());
                getHelper().updateRoutine(currentRoutine);
            }
        } catch (Exception ex) {
            Log.e(TAG,"onEditRoutine",ex);
            result = -1;
        }
        return result;
    }

    private int validateExercises() {
        List<Exercise> exercises = model.getAddedExercises();
        // A null list and an empty list both count as no exercises and give 2.
        if (exercises == null || exercises.size() == 0)
            return 2;
        return 0;
    }

    private int validateName(String name) {
        if (name == null || "".equals(name))
            return 1;
        return 0;
    }

    private int onSwapActiveExercises(Object message) {
        try {
            Map<String,Object> map = (Map<String,Object>)message;
            int fromID = (int)map.get("from");
            int toID = (int)map.get("to");
            // The model is locked as well as the controller, so a swap cannot interleave with
            // other code that locks the model, such as onRemoveExercise.
            synchronized(model) {
                model.swapActiveExercises(fromID,toID);
            }
        } catch (Exception ex) {
            Log.e(TAG,"onSwapActiveExercises",ex);
            return -1;
        }
        return 0;
    }

    private int onRemoveExercise(Object message) {
        try {
            Map<String,Object> map = (Map<String,Object>)message;
            int exerciseID = (int)map.get("exerciseID");
            synchronized(model) {
                List<Exercise> currentExercises = model.getAddedExercises();
                // When exactly one exercise remains, it is kept and 1 is returned. With two
                // exercises, a removal succeeds and leaves one.
                if (currentExercises.size() == 1)
                    return 1;
                model.removeExerciseIDs(new int[]{exerciseID});
            }
        } catch (Exception ex) {
            Log.e(TAG,"onReemoveExercise");
            return -1;
        }
        return 0;
    }

    private int onRefreshExercises(Object message) {
        try {
            getAllExercises();
            // The message may be null, in which case only the catalog is reloaded. The key here is
            // spelled exerciseId, and -1 means there is nothing to add. The result is 0 even after
            // a failure.
            if (message != null) {
                Map<String, Object> map = (Map<String, Object>) message;
                int exerciseID = (int) map.get("exerciseId");
                // The ID is added only after the catalog reload has run.
                if (exerciseID != -1)
                    model.addExerciseIDs(new int[]{exerciseID});
            }
        } catch (Exception ex) {
            Log.e(TAG,"Error onRefreshExercises",ex);
            ErrorUtil.handleSilentException(ex);
        }
        return 0;
    }

    private void getAllExercises() {
        List<Exercise> exercises = getHelper().getAllExercises();
        model.setExercises(exercises);
    }

    private int onCreateRoutine(Object message) {
        // The cast and the name lookup sit outside the try, so a message that is not a map throws
        // out of handleMessage instead of returning -1.
        Map<String,Object> map = (Map<String,Object>)message;
        String name = (String)map.get("name");
        int result = -1;
        try {
            // Returns 1 for an empty name, then 2 when nothing was added. Only then is a new
            // Routine built from the model's added exercises and inserted.
            result = validateName(name);
            if (result != 0)
                return result;
            result = validateExercises();
            if (result == 0) {
                //create routine
                List<Exercise> addedExercises = model.getAddedExercises();
                Routine routine = new Routine();
                routine.setName(name);
                routine.setExercises(addedExercises);
                getHelper().createRoutine(routine);
            }
        } catch (Exception ex) {
            Log.e(TAG,"error onCreateRoutine()",ex);
            result = -1;
        }
        return result;
    }

    private int onAddExercises(Object message) {
        try {
            Map<String, Object> map = (Map<String, Object>) message;
            int[] exerciseIDs = (int[]) map.get("exerciseIDs");
            // The catalog is reloaded before the IDs from exerciseIDs, a primitive int array, are
            // added to the routine.
            getAllExercises();
            model.addExerciseIDs(exerciseIDs);
        } catch (Exception ex) {
            Log.e(TAG,"onAddExercise",ex);
            return -1;
        }
        return 0;
    }

    private int onDispose(Object message) {
        // Dispose is handed to post, and the Runnable retakes the controller lock so it cannot
        // overlap a running handler.
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (NewRoutineController.this) {
                    dispose();
                }
            }
        });
        return 0;
    }

    private int onStartup(Object message) {
        Map<String,Object> map = (Map<String,Object>)message;
        // The three boolean and int keys must be present for unboxing; addedExerciseIDs may be
        // null.
        final boolean isEditMode = (boolean)map.get("isEditMode");
        final int routineID = (int)map.get("routineID");
        final boolean sortByPopularity = (boolean)map.get("sortByPopularity");
        final List<Integer> addedExerciseIDs = (List<Integer>)map.get("addedExerciseIDs");
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (NewRoutineController.this) {
                    model.setEditMode(isEditMode);
                    model.setSortByPopularity(sortByPopularity);
                    getAllExercises();
                    // In edit mode, a non-null addedExerciseIDs list takes priority over the
                    // exercises stored with the routine. Otherwise the routine's own exercises are
                    // loaded with the flag set to true.
                    if (isEditMode) {
                        Routine editableRoutine = getHelper().getRoutineByID(routineID);
                        List<Exercise> exercises = null;
                        if (addedExerciseIDs != null)
                            exercises = getHelper().getExercisesByID(addedExerciseIDs);
                        else
                            exercises = getHelper().getExercisesForRoutine(editableRoutine,true);
                        model.setEditableRoutine(editableRoutine,exercises);
                    } else {
                        // In create mode, a database with no routines gives a max ID of 0;
                        // otherwise it is the ID of the routine the helper returns. The passed IDs
                        // become the initial added list.
                        Routine maxRoutine = getHelper().getMaxRoutineID();
                        if (maxRoutine == null)
                            model.setMaxRoutineID(0);
                        else
                            model.setMaxRoutineID(maxRoutine.getId());
                        model.setAddedExerciseIDs(addedExerciseIDs);
                    }
                    // Set last, after every load, so once it is true the model has been filled.
                    model.setStartupDone(true);
                }
            }
        });
        return 0;
    }

    @Override
    protected synchronized void dispose() {
        Log.d(TAG,"dispose()");
        // The base class is disposed before the model.
        super.dispose();
        model.dispose();
    }

    @Override
    public NewRoutineModel getModel() {
        return model;
    }

    public DatabaseHelper getHelper() {
        // Looked up on each call, not cached.
        return DatabaseManager.getHelper();
    }
}
