/*
 * Drives the screen that starts a new workout, either from hand-picked exercises or from a saved
 * routine, optionally copying a past workout or routine. handleMessage holds the controller lock
 * and sends each view event to a handler. Startup loading and refreshes go through post and take
 * that lock again. Startup first checks, before anything is posted, for an unfinished workout and
 * loads nothing if one exists. Creation validates the input and orders the chosen exercises. It
 * can save them as a routine, inserts the Workout, and stores it in NewTrainingModel for the view.
 */
package com.galberio.sappasportlog.controllers;

import android.util.Log;

import com.galberio.core.controllers.AsyncController;
import com.galberio.sappasportlog.events.NewTrainingViewEvent;
import com.galberio.sappasportlog.models.NewTrainingModel;
import com.galberio.sappasportlog.persistence.DatabaseHelper;
import com.galberio.sappasportlog.persistence.DatabaseManager;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseGroup;
import com.galberio.sappasportlog.persistence.entities.Routine;
import com.galberio.sappasportlog.persistence.entities.Workout;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * Responds to UI input for creating  new workout.
 */
public class NewTrainingController extends AsyncController {
    private static final String TAG = NewTrainingController.class.getSimpleName();

    /**
     * Obtained from NewTrainingModel.createInstance and released in dispose after the base class.
     */
    private final NewTrainingModel model;

    public NewTrainingController() {
        //create model
        this.model = NewTrainingModel.createInstance();
    }

    @Override
    protected synchronized void dispose() {
        super.dispose();
        model.dispose();
    }

    @Override
    public synchronized int handleMessage(int what, Object message) {
        int result = 0;
        switch (what) {
            case NewTrainingViewEvent.DISPOSE:
                result = onDispose(message);
                break;
            case NewTrainingViewEvent.STARTUP:
                result = onStartup(message);
                break;
            case NewTrainingViewEvent.SAVE_STATE:
                result = onSaveState(message);
                break;
            case NewTrainingViewEvent.CREATE_WORKOUT:
                result = onCreateWorkout(message);
                break;
            case NewTrainingViewEvent.REFRESH_EXERCISES:
                result = onRefreshExercises(message);
                break;
            case NewTrainingViewEvent.GET_ROUTINE_EXERCISES:
                result = onGetRoutineExercises(message);
                break;
            case NewTrainingViewEvent.REFRESH_ROUTINES:
                result = onRefreshRoutines(message);
                break;
        }

        return result;
    }

    /**
     * Loads the exercises of the given <code>Routine</code> and sets them on it.
     */
    private int onGetRoutineExercises(Object message) {
        // Runs during handleMessage rather than through post, and changes the Routine object the
        // view passed in. Errors are only logged, and the result is always 0.
        try {
            Map<String, Object> m = (Map<String, Object>) message;
            Routine r = (Routine) m.get("routine");
            List<Exercise> exercises = getHelper().getExercisesForRoutine(r);
            r.setExercises(exercises);
        } catch (Exception ex) {
            Log.e(TAG,"Error onGetROutineExercises",ex);
        }
        return 0;
    }

    private int onRefreshExercises(Object message) {
        post(new Runnable() {
            @Override
            public void run() {
                // Exercise groups are loaded before exercises, both under the controller lock.
                synchronized (NewTrainingController.this) {
                    getExerciseGroups();
                    getExercises();
                }
            }
        });
        return 0;
    }

    private int onRefreshRoutines(Object message) {
        post(new Runnable() {
            @Override
            public void run() {
                // Reloads the routine list under the controller lock.
                synchronized (NewTrainingController.this) {
                    getRoutines();
                }
            }
        });
        return 0;
    }

    /**
     * Automatic selection of exercises, used by "Copy" functionality
     */
    private void selectExercises(Collection<Exercise> exercises) {
        model.setExercisesSelected(exercises, true);
    }

    /**
     * Automatic selection of routine, used by "Copy" functionality
     */
    private void selectRoutine(Routine r) {
        model.setRoutineSelected(r, true);
    }

    /**
     * Status codes: 0 created, 1 empty name, 3 routine mode without a routineID, 2 exercise mode
     * with no exercise IDs, -1 after any exception, including a missing key.
     */
    private int onCreateWorkout(Object message) {
        try {
            Map<String, Object> m = (Map<String, Object>) message;
            String name = (String) m.get("name");
            long[] exerciseIDs = null;
            boolean addAsRoutine = false;
            String routineName = null;
            List<Integer> order = null;
            int routineID = -1;


            boolean isRoutine = (boolean) m.get("isRoutine");

            // Only the keys for the chosen mode are read; in routine mode, order, addAsRoutine,
            // routineName and exercises are ignored.
            if (isRoutine)
                routineID = (int) m.get("routineID");
            else {
                order = (List<Integer>) m.get("order");
                addAsRoutine = (boolean) m.get("addAsRoutine");
                routineName = (String) m.get("routineName");
                exerciseIDs = (long[]) m.get("exercises");
            }

            // The name is checked after the mode keys are read, so a missing isRoutine key gives
            // -1 before any name check.
            if (name == null || "".equals(name))
                return 1;

            if (isRoutine) {
                if (routineID == -1)
                    return 3;
            } else if (exerciseIDs == null || exerciseIDs.length == 0)
                return 2;

            // The model is locked while the selection is read and the new workout is stored.
            synchronized (model) {
                Workout workout = new Workout();
                // The start date is the moment of creation.
                workout.setStartDate(new Date());
                workout.setName(name);
                List<Exercise> exercises = null;
                if (!isRoutine) {
                    //1.CREATING CASE
                    exercises = model.getSelectedExercises(exerciseIDs);
                    boolean failedOrdering = false;
                    for (Exercise e : exercises) {
                        // Each exercise's order is the position of its ID in the order list. With
                        // order [7, 3], exercise 3 gets 1 and exercise 7 gets 0.
                        int newOrder = order.indexOf(e.getId());
                        if (newOrder != -1)
                            e.setOrder(newOrder);
                        else {
                            failedOrdering = true;
                            break;
                        }
                    }
                    // If any exercise's ID is missing from order, every exercise is reset to -1
                    // instead of keeping a partial ordering. With order [7] and exercises 3 and 7,
                    // both end at -1.
                    if (failedOrdering) {
                        for (Exercise e : exercises) {
                            e.setOrder(-1);
                        }
                    }

                    // The new routine is given the same ordered exercises, inserted before the
                    // workout, and linked to it.
                    if (addAsRoutine) {
                        Routine routine = new Routine();
                        routine.setName(routineName);
                        routine.setExercises(exercises);
                        getHelper().createRoutine(routine);
                        workout.setRoutine(routine);
                    }
                } else {
                    //2.RUTINE CASE
                    Routine routine = getHelper().getRoutineByID(routineID);
                    workout.setRoutine(routine);
                    exercises = getHelper().getExercisesForRoutine(routine);
                }
                workout.setExercises(exercises);
                getHelper().createWorkout(workout);
                // Stored so the view can read back the workout it just created.
                model.setNewlyCreateWorkout(workout);
            }

        } catch (Exception ex) {
            Log.e(TAG, "Error onCreateWorkout", ex);
            return -1;
        }
        return 0;
    }

    /**
     * Returns the position of o in the set's iteration order, or -1 if absent. For a set that
     * iterates a, b, c, the index of c is 2. A null element in the set throws NullPointerException
     * from equals.
     */
    public static int getSetIndex(Set<?> set, Object o) {
        int index = 0;
        for (Object e : set) {
            if (e.equals(o))
                return index;
            index++;
        }
        return -1;
    }

    private int onSaveState(Object message) {
        return 0;
    }

    private int onDispose(Object message) {
        // Dispose is handed to post, and the Runnable retakes the controller lock.
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (NewTrainingController.this) {
                    dispose();
                }
            }
        });
        return 0;
    }

    private int onStartup(Object message) {
        Map<String, Object> m = (Map<String, Object>) message;
        // All three keys must be present; -1 in either copy ID means nothing is copied.
        final int copyWorkoutID = (int) m.get("copyWorkoutID");
        final int copyRoutineID = (int) m.get("copyRoutineID");
        final boolean sortByPopularity = (boolean) m.get("sortByPopularity");

        // When an unfinished workout exists, this returns 1 at once, nothing is posted or loaded,
        // and startupDone stays false.
        int ret = checkUnfinishedWorkout();
        if (ret == 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    synchronized (NewTrainingController.this) {
                        try {
                            model.setSortByPopularity(sortByPopularity);
                            int count = getHelper().getWorkoutsCount();
                            // The workout count is stored as the max workout ID, and a count of -1
                            // from the helper becomes 0.
                            if (count != -1)
                                model.setMaxWorkoutID(count);
                            else
                                model.setMaxWorkoutID(0);
                            getExerciseGroups();
                            getExercises();
                            getRoutines();
                            // A copied workout is stored and its exercises are preselected. A
                            // copied routine is stored and preselected. Both can apply in one
                            // startup.
                            if (copyWorkoutID != -1) {
                                Workout same = getHelper().getWorkoutByID(copyWorkoutID);
                                model.setSameWorkout(same);
                                List<Exercise> exercisesToSelect = getHelper().getExercisesForWorkout(same, true);
                                selectExercises(exercisesToSelect);
                            }
                            if (copyRoutineID != -1) {
                                Routine same = getHelper().getRoutineByID(copyRoutineID);
                                model.setSameRoutine(same);
                                selectRoutine(same);
                            }
                            // Reached only if every load succeeded; an exception is logged and
                            // leaves startupDone false.
                            model.setStartupDone(true);
                        } catch (Exception ex) {
                            Log.e(TAG, "Error onStartup()", ex);
                        }
                    }
                }
            });
        }

        return ret;
    }

    private void getExerciseGroups() {
        Log.d(TAG,"getExerciseGroups()");
        List<ExerciseGroup> gList = getHelper().getAllExerciseGroups(false);
        model.setExerciseGroups(gList);
    }

    private int checkUnfinishedWorkout() {

        int result = 0;
        // Sets the model's unfinished flag in both branches, so it reflects the latest check.
        // Returns 1 when the helper reports at least one unfinished workout, and 0 otherwise,
        // including for a null list.
        List<Workout> list = getHelper().getUnfinishedWorkouts(1L);
        if (list != null && list.size() > 0) {
            model.setUnfinishedWorkout(true);
            result = 1;
        } else
            model.setUnfinishedWorkout(false);
        return result;
    }

    private void getRoutines() {
        // Routines are stored in the order the helper returns them.
        List<Routine> routines = getHelper().getAllRoutinesLatestFirst();
        model.setRoutines(routines);
    }

    private void getExercises() {
        List<Exercise> exercises = getHelper().getAllExercises();
        model.setExercises(exercises);
    }

    @Override
    public NewTrainingModel getModel() {
        return model;
    }

    public DatabaseHelper getHelper() {
        // Looked up on each call, not cached.
        return DatabaseManager.getHelper();
    }
}
